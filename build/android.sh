#!/usr/bin/env bash
# Android part of the Maven build: unpacks the .aar libraries that maven-dependency-plugin copied
# (classes into the compile / test class folders, resources for aapt), then runs Debian's aapt to
# write R and package the resources apk that Robolectric loads.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/aar-res"

unpack() { # aar, class folder
    local aar=$1 into=$2 tmp
    tmp=$(mktemp -d)
    unzip -q -o "$aar" -d "$tmp"
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qq -o "$jar" -d "$into" -x 'META-INF/*' 2>/dev/null || true
    done
    local name
    name=$(basename "$aar" .aar)
    rm -rf "$target/aar-res/$name"
    if [ -d "$tmp/res" ] && [ "$into" = "$target/classes" ] && [[ "$name" != com.android.support.support-compat-* ]]; then
        mkdir -p "$target/aar-res/$name"
        cp -r "$tmp/res" "$target/aar-res/$name/res"
        sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1 > "$target/aar-res/$name/package"
    fi
    rm -rf "$tmp"
}

for aar in "$target"/aars/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aars/test/*.aar; do [ -f "$aar" ] && unpack "$aar" "$target/test-classes"; done

overlays=() packages=(com.brareno.ui)
for dir in "$target"/aar-res/*/; do
    [ -d "$dir/res" ] || continue
    overlays+=(-S "$dir/res")
    pkg=$(cat "$dir/package")
    [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${overlays[@]}" \
    -A "$base/src/main/assets" \
    -I "$framework" \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"
