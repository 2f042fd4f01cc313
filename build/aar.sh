#!/usr/bin/env bash
# Run by Maven after copy-dependencies: puts the AARs' classes on the class path, and has Debian's
# aapt make R and the resource apk that Robolectric reads (test_config.properties names them).
set -e
t=$PWD/target
res=()
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
for a in "$t"/aar/*.aar; do
    d=$t/aar/$(basename "$a" .aar)
    rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$a" classes.jar res)
    (cd "$t/classes" && jar xf "$d/classes.jar")
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/resources.ap_" \
    --custom-package com.welrovan.theme --extra-packages androidx.core:androidx.recyclerview:com.google.android.flexbox
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.welrovan.theme
END
