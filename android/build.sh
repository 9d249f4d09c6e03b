# Run by pom.xml: unpacks each given AAR's classes, makes android/push.properties string resources
# and packs them with the manifest through aapt.
set -e
mkdir -p target/classes target/res/values
for aar; do unzip -p "$aar" classes.jar >target/aar.jar; unzip -oq target/aar.jar -d target/classes; done
awk -F= 'BEGIN { print "<resources>" } /^[a-z_]+=/ { print "  <string name=\"syronix_push_" $1 "\">" substr($0, length($1) + 2) "</string>" } END { print "</resources>" }' android/push.properties >target/res/values/push.xml
aapt package -f -M src/main/AndroidManifest.xml -S target/res -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
