#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied
# to target/aars, puts their classes in target/classes, compiles the app's and the AARs' resources
# with Debian's aapt into R classes and target/resources.ap_, and tells Robolectric where they are.
# Usage: bash android-resources.sh <framework-res.apk>
set -euo pipefail
cd "$(dirname "$0")"
framework_res=$1
target=$PWD/target
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_dirs=(-S src/main/res)
packages=com.alrora.nfclib
for aar in "$target"/aars/*.aar; do
    dir="$target/aar-unpacked/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        values="$dir/res/values/values.xml"
        if [ -f "$values" ]; then
            # aapt 1 reads neither the aapt2 form of ids nor the API 31 attribute android:lStar.
            sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
                   -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' "$values"
        fi
        res_dirs+=(-S "$dir/res")
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_dirs[@]}" \
    -I "$framework_res" -J "$target/generated-sources/r" --extra-packages "$packages" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.alrora.evityfields
EOF
