#!/bin/sh
# Called by Maven at generate-sources. Maven puts no AAR on a class path: unzip the classes of
# each copied AAR where javac and surefire look (test-scoped ones into test-classes), then let
# Debian's aapt package the app's manifest and resources, with those of play-services-basement and
# Mixpanel, into the package Robolectric reads, and write their R classes.
set -e
cd "$(dirname "$0")/target"
mkdir -p classes test-classes aar-x generated-sources/aapt
for a in aar-test/*.aar; do
  n=$(basename "$a" .aar)
  out=test-classes; [ -e "aar/$n.aar" ] && out=classes
  rm -rf "aar-x/$n"; unzip -q -o "$a" -d "aar-x/$n"
  for j in "aar-x/$n/classes.jar" "aar-x/$n"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$out"; fi
  done
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -S ../src/main/res -S aar-x/play-services-basement/res -S aar-x/mixpanel-android/res \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages com.google.android.gms.common:com.mixpanel.android \
  -J generated-sources/aapt -F app.ap_
# The committed Manifest.java is the only Manifest class.
rm -f generated-sources/aapt/io/getready/readyplayer/Manifest.java
