#!/usr/bin/env bash
# Unpacks the AARs the build takes (classes into target/classes, test-only ones into
# target/test-classes), makes R with aapt and packs the resources for Robolectric.
# Called by Maven in generate-sources with: framework-res.apk, the R source folder.
set -e
t=target framework=$1 gen=$2
mkdir -p $t/classes $t/test-classes/com/android/tools $t/aar $t/assets "$gen"
res=()
for a in $t/aars/*.aar; do
  n=$(basename "$a" .aar)
  rm -rf $t/aar/$n && unzip -qo "$a" -d $t/aar/$n
  [ -f $t/aar/$n/classes.jar ] && unzip -qo $t/aar/$n/classes.jar -d $t/classes -x 'META-INF/*'
  [ -d $t/aar/$n/res ] && res+=(-S $t/aar/$n/res)
  [ -d $t/aar/$n/assets ] && cp -r $t/aar/$n/assets/. $t/assets/
done
for a in $t/test-aars/*.aar; do
  [ -f $t/aars/$(basename "$a") ] && continue
  unzip -qo -p "$a" classes.jar > $t/test.jar && unzip -qo $t/test.jar -d $t/test-classes -x 'META-INF/*'
done
cp -r src/main/assets/. $t/assets/
aapt package -f -m -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
  -A $t/assets -I "$framework" --extra-packages com.hbb20:androidx.core:androidx.appcompat \
  -F $t/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n' \
  "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/assets" \
  > $t/test-classes/com/android/tools/test_config.properties
