/*
 * Checks PlaybackErrorDetails.from, which turns a PlaybackException into a map. The map holds the
 * error code, the code's name, a list describing each throwable in the cause chain, and a flag for
 * whether that list was cut short. The tests cover the fields reported for each kind of decoder
 * error, and the stop at sixteen causes or on a repeated cause.
 */
package io.flutter.plugins.videoplayer

import android.media.MediaCodec
import androidx.media3.common.Format
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.mediacodec.MediaCodecDecoderException
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer.DecoderInitializationException
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackErrorDetailsTest {
    /**
     * Only the decoder name varies between the codecs built here.
     */
    private fun codec(name: String) = MediaCodecInfo.newInstance(name, "video/avc", "video/avc", null, true, false, true, false, false)

    private fun error(cause: Throwable?) = PlaybackException("playback failed", cause, PlaybackException.ERROR_CODE_DECODING_FAILED)

    @Test
    fun describesTheErrorAndEachDecoderCause() {
        // CodecException has no public constructor, so one is built by reflection with error code
        // -12, action code 2 and a message. The expected map reads action code 2 as recoverable
        // and not transient.
        val codecError = MediaCodec.CodecException::class.java.getDeclaredConstructor(Int::class.java, Int::class.java, String::class.java)
            .apply { isAccessible = true }.newInstance(-12, 2, "no memory")
        // Both the 201-character name and the name "a b" below are expected to come out as
        // [redacted].
        val decoding = MediaCodecDecoderException(codecError, codec("x".repeat(201)))
        val init = DecoderInitializationException(Format.Builder().build(), decoding, true, codec("a b"))
        // Causes are listed outermost first: the PlaybackException with only its type, then the
        // initialization error, the decoding error and the codec error, each with its own fields.
        assertEquals(mapOf(
            "errorCode" to 4003,
            "errorCodeName" to "ERROR_CODE_DECODING_FAILED",
            "causes" to listOf(
                mapOf("type" to PlaybackException::class.java.name),
                mapOf("type" to init.javaClass.name, "decoderName" to "[redacted]", "diagnosticInfo" to null, "secureDecoderRequired" to true),
                mapOf("type" to decoding.javaClass.name, "decoderName" to "[redacted]", "diagnosticInfo" to codecError.diagnosticInfo),
                mapOf("type" to codecError.javaClass.name, "diagnosticInfo" to codecError.diagnosticInfo, "recoverable" to true, "transient" to false, "codecErrorCode" to -12)),
            "causesTruncated" to false), PlaybackErrorDetails.from(error(init)))
    }

    @Test
    fun stopsAfterSixteenCausesOrOnACycle() {
        // Sixteen nested RuntimeExceptions plus the PlaybackException make seventeen throwables,
        // so the list stops at 16 and is flagged as truncated.
        val chain = (1..16).fold(null as Throwable?) { cause, _ -> RuntimeException(cause) }
        val long = PlaybackErrorDetails.from(error(chain))
        assertEquals(listOf(16, true), listOf((long["causes"] as List<*>).size, long["causesTruncated"]))
        val first = RuntimeException()
        val second = RuntimeException(first)
        // initCause closes a loop between second and first, so the list holds the
        // PlaybackException, second and first (three entries), and the repeat sets the truncated
        // flag.
        first.initCause(second)
        val cycle = PlaybackErrorDetails.from(error(second))
        assertEquals(listOf(3, true), listOf((cycle["causes"] as List<*>).size, cycle["causesTruncated"]))
    }
}
