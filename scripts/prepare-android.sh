#!/usr/bin/env bash
# Puts the AAR dependencies on Maven's class paths and builds the app resources that Robolectric
# loads: Maven puts no AAR on a class path, so each AAR's classes.jar (and libs/*.jar) is unzipped
# into target/classes (test-only AARs into target/test-classes), and Debian's aapt links the
# example app's resources with every AAR's resources into target/resources.ap_, writing the R
# classes of the packages that read them.
# Usage: prepare-android.sh <project dir> (run by Maven in generate-sources).
set -euo pipefail
base="$1"
target="$base/target"
aars="$target/aars.txt"
stamp="$target/android-prepared"
if [ -f "$stamp" ] && [ "$stamp" -nt "$aars" ] && [ "$stamp" -nt "$base/example/AndroidManifest.xml" ] \
        && [ -z "$(find "$base/example/res" "$base/example/assets" -newer "$stamp" -print -quit)" ]; then
    exit 0
fi
work="$target/aar"
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=()
packages=()
for aar in $(tr ':' '\n' < "$aars"); do
    name="$(basename "$aar" .aar)"
    dir="$work/$name"
    unzip -qo "$aar" -d "$dir"
    out="$target/classes"
    case "$aar" in */androidx/test/*) out="$target/test-classes" ;; esac
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
    done
    if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f -print -quit)" ]; then
        # Debian's aapt rejects <id name="x"/>; it reads the same id as <item type="id" .../>.
        find "$dir/res" -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay -M "$base/example/AndroidManifest.xml" -S "$base/example/res" "${res_args[@]}" \
    -A "$base/example/assets" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
config="$target/test-classes/com/android/tools"
mkdir -p "$config"
{
    echo "android_merged_manifest=$base/example/AndroidManifest.xml"
    echo "android_resource_apk=$target/resources.ap_"
    echo "android_custom_package=$(grep -o 'package="[^"]*"' "$base/example/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
} > "$config/test_config.properties"
touch "$stamp"
