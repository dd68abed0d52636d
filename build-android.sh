#!/usr/bin/env bash
# Run by pom.xml (generate-sources): unpacks the AARs that it copied into target/aar, compiles
# the app's, Capacitor's and the AARs' resources and assets with aapt into one apk and writes the
# config through which Robolectric finds it and the app's manifest.
set -e
t=$PWD/target
cap=node_modules/@capacitor/android/capacitor/src/main
res=()
for aar in "$t"/aar/*.aar; do
  dir=${aar%.aar}
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d "$t/classes"
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done
# Debian's framework-res predates android:lStar, and its aapt the <id> tag.
sed -i '/android:lStar/d' "$t"/aar/core-*/res/values/values.xml
sed -i 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|' "$t"/aar/*/res/values/values.xml
mkdir -p "$t/gen" "$t/assets" "$t/test-classes/com/android/tools"
cp -r src/main/assets/. $cap/assets/. "$t/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res "${res[@]}" \
  -A "$t/assets" -I /usr/share/android-framework-res/framework-res.apk -J "$t/gen" -F "$t/resources.ap_" \
  --custom-package com.getcapacitor.android \
  --extra-packages androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=ru.telsaria.events
PROPS
