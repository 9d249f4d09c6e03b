/*
 * Converts a media3 PlaybackException into nested maps of plain values: the error code and its
 * name, plus one entry for each throwable in the cause chain, beginning with the exception itself.
 * Each entry records the class name and, for decoder-related exception types, the codec name,
 * diagnostic text and flags. Codec strings pass through safeIdentifier before they are stored.
 */
package io.flutter.plugins.videoplayer;

import android.media.MediaCodec;

import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.mediacodec.MediaCodecDecoderException;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PlaybackErrorDetails {
  /**
   * Caps the number of cause entries, so a chain of 20 throwables yields 16 entries with
   * causesTruncated set to true.
   */
  private static final int MAX_CAUSES = 16;

  private PlaybackErrorDetails() {}

  /**
   * Null passes through unchanged; a value such as abc.decoder_1 is kept, while one containing a
   * space or longer than 200 characters becomes [redacted].
   */
  private static String safeIdentifier(String value) {
    if (value == null) {
      return null;
    }
    // Only short identifier-like tokens are passed through; any other text is redacted.
    return value.length() <= 200 && value.matches("[A-Za-z0-9_.-]+") ? value : "[redacted]";
  }

  /**
   * Both keys are always written, holding null when the codec info or the diagnostic string is
   * absent.
   */
  private static void putCodec(
      Map<String, Object> details, MediaCodecInfo codecInfo, String diag) {
    details.put("decoderName", codecInfo == null ? null : safeIdentifier(codecInfo.name));
    details.put("diagnosticInfo", safeIdentifier(diag));
  }

  static Map<String, Object> from(PlaybackException error) {
    Map<String, Object> root = new LinkedHashMap<>();
    root.put("errorCode", error.errorCode);
    root.put("errorCodeName", error.getErrorCodeName());

    List<Map<String, Object>> causes = new ArrayList<>();
    boolean truncated = false;
    // Identity comparison catches a cycle by reference, even when an exception class overrides
    // equals.
    IdentityHashMap<Throwable, Boolean> seen = new IdentityHashMap<>();
    Throwable cursor = error;
    // Walk the cause chain, stopping at the limit or on a cycle.
    while (cursor != null) {
      if (causes.size() >= MAX_CAUSES || seen.containsKey(cursor)) {
        truncated = true;
        break;
      }
      seen.put(cursor, true);

      Map<String, Object> causeDetails = new LinkedHashMap<>();
      causeDetails.put("type", cursor.getClass().getName());

      if (cursor instanceof MediaCodecDecoderException) {
        MediaCodecDecoderException decoderException = (MediaCodecDecoderException) cursor;
        putCodec(
            causeDetails, decoderException.codecInfo, decoderException.diagnosticInfo);
      }

      if (cursor instanceof MediaCodecRenderer.DecoderInitializationException) {
        MediaCodecRenderer.DecoderInitializationException initializationException =
            (MediaCodecRenderer.DecoderInitializationException) cursor;
        putCodec(
            causeDetails,
            initializationException.codecInfo,
            initializationException.diagnosticInfo);
        causeDetails.put("secureDecoderRequired", initializationException.secureDecoderRequired);
      }

      if (cursor instanceof MediaCodec.CodecException) {
        MediaCodec.CodecException codecException = (MediaCodec.CodecException) cursor;
        causeDetails.put("diagnosticInfo", safeIdentifier(codecException.getDiagnosticInfo()));
        causeDetails.put("recoverable", codecException.isRecoverable());
        causeDetails.put("transient", codecException.isTransient());
        causeDetails.put("codecErrorCode", codecException.getErrorCode());
      }

      causes.add(causeDetails);
      cursor = cursor.getCause();
    }
    root.put("causes", causes);
    // This is true only when the loop stopped early at the limit or on a cycle, because a fully
    // walked chain leaves cursor null.
    root.put("causesTruncated", truncated || cursor != null);
    return root;
  }
}
