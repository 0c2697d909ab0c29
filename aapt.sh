#!/usr/bin/env bash
# Called by the Maven build. Unpacks the AARs that Maven copied to <build dir>/aars, puts their classes
# into <build dir>/classes (so they are on the class path), then runs Debian's aapt over the app's and
# the AARs' resources: R for the app and each library package, the compiled resources, and the
# test_config.properties through which Robolectric loads them.
set -euo pipefail
framework="$1"
cd "$(dirname "$0")"
target="$2"
res=(-S src/main/res)
packages=()
for file in "$target"/aars/*.aar; do
    aar="${file%.aar}"
    if [ ! -d "$aar" ]; then
        mkdir -p "$aar" && (cd "$aar" && jar xf "../$(basename "$file")")
        for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
            [ -f "$jar" ] && (mkdir -p "$target/classes" && cd "$target/classes" && jar xf "$jar")
        done
    fi
    [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ] && res+=(-S "$aar/res")
    package=$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$package" ] && packages+=("$package")
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml "${res[@]}" \
    -A src/main/assets -I "$framework" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.valterio.djnofinasia.fulloffline
PROPS
