#!/usr/bin/env bash
# Unpacks the androidx AARs (classes into target/classes, res/ to aapt; Robolectric's into target/test-classes), makes R with Debian's aapt,
# packs the binary resources and tells Robolectric where they are.
set -euo pipefail
target=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/aar" "$target/generated-sources/r" "$target/robolectric/com/android/tools"
res_args=(-S src/main/res)
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    packages+=("$(tr '\n' ' ' < "$dir/AndroidManifest.xml" | grep -o '<manifest[^>]*' | sed 's/.* package="\([^"]*\)".*/\1/')")
done
for aar in "$target"/test-aars/*.aar; do
    if [ ! -f "$target/aars/$(basename "$aar")" ] && [ ! -f "$target/test-aar-classes/$(basename "$aar")" ]; then
        mkdir -p "$target/test-aar-classes" "$target/test-classes"
        unzip -q -o -p "$aar" classes.jar > "$target/test-aar-classes/$(basename "$aar")"
        unzip -q -o "$target/test-aar-classes/$(basename "$aar")" -d "$target/test-classes" -x 'META-INF/*'
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -J "$target/generated-sources/r" \
    -M src/main/AndroidManifest.xml "${res_args[@]}" \
    --extra-packages "$extra" \
    -I "$framework" \
    -F "$target/resources.ap_"
root=$(pwd)
cat > "$target/robolectric/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$target/resources.ap_
android_custom_package=com.priradex.SwiftLeads
PROPS
