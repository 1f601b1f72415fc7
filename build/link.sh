#!/usr/bin/env bash
# Puts the AARs that Maven copied into target/aar on the class path (their classes.jar in
# target/classes), links their resources and the app's with Debian's aapt, writes each library's R
# into target/r and points Robolectric at the linked resources.
set -euo pipefail
t=$PWD/target
rm -rf "$t/aar-x" "$t/r" "$t/rgen"
mkdir -p "$t/aar-x" "$t/classes" "$t/r" "$t/rgen"
res=()
for aar in "$t"/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
  done
  if [ -d "$d/res" ]; then
    # Debian's aapt predates API 31 and the short <id/> tag.
    rm -rf "$d/res/values-v31"
    find "$d/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_" -J "$t/rgen"
for manifest in "$t"/aar-x/*/AndroidManifest.xml; do
  p=$(grep -o 'package="[^"]*"' "$manifest" | cut -d'"' -f2)
  mkdir -p "$t/r/${p//.//}"
  sed "s/^package .*;/package $p;/" "$t/rgen/R.java" > "$t/r/${p//.//}/R.java"
done
mkdir -p "$t/classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" > "$t/classes/com/android/tools/test_config.properties"
