#!/usr/bin/env bash
# Build step (generate-sources): unpacks the support-library .aar files that maven copied to
# target/aar, puts their classes in target/classes (and those of Robolectric's androidx.test
# .aar files in target/test-classes), has aapt make R and the resource package that
# Robolectric loads, and drops the Android platform's few org.apache.http classes from the copy of
# the platform jar that Robolectric loads (robolectric.dependency.dir in pom.xml), so that the
# build's Apache HttpClient is whole in the Android host.
set -euo pipefail
cd "$(dirname "$0")"
target=target
rm -rf "$target/aar-unpacked" "$target/generated-sources/r"
mkdir -p "$target/aar-unpacked" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res=()
for aar in "$target"/aar/*.aar; do
    dir="$target/aar-unpacked/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$target/classes"; fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); fi
done
for aar in "$target"/aar-test/*.aar; do
    unzip -p "$aar" classes.jar > "$target/aar-unpacked/classes.jar"
    unzip -qo "$target/aar-unpacked/classes.jar" -d "$target/test-classes"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
    --extra-packages android.support.v7.appcompat:android.support.design:android.support.v7.recyclerview:android.support.transition \
    -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
PROPS
platform=$(ls "$target"/android-all/android-all-*.jar)
if unzip -l "$platform" 'org/apache/http/*' >/dev/null 2>&1; then zip -qd "$platform" 'org/apache/http/*'; fi
