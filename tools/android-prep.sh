#!/usr/bin/env bash
# Build step run by Maven in generate-sources: puts the classes of the library AARs on disk for the
# compilers and tests, and makes R (com.brabetor.R and the same ids under the library packages) and the
# resource package with Debian's aapt, plus the config Robolectric reads.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1 AAR folder, $2 class folder, $3 res list file
    mkdir -p "$2" "$target/aar"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir="$target/aar/$name"
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
        done
        # androidx resources clash with the support library's and use tags aapt1 rejects
        case "$name" in androidx.*) continue ;; esac
        if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
            pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
            echo "$dir/res $pkg" >> "$3"
        fi
    done
}

rm -f "$target/res.list"
touch "$target/res.list"
unpack "$target/aars" "$target/aar-classes" "$target/res.list"
unpack "$target/test-aars" "$target/aar-test-classes" /dev/null

args=()
pkgs=
while read -r res pkg; do
    args+=(-S "$res")
    pkgs="${pkgs:+$pkgs:}$pkg"
done < "$target/res.list"

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" \
    -I "$framework" --custom-package com.brabetor --extra-packages "$pkgs" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

config="$target/aar-test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.brabetor
PROPS
