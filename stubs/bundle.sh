#!/usr/bin/env bash
# Stand-in for the bundled split archive, which is outside signed content that can't be had here.
# Writes, into the folder given, a zip under the asset name that MainActivity's BUNDLE_ASSET gives,
# holding EXPECTED_APK_COUNT small placeholder .apk entries in a folder and one entry that is not an
# .apk. The real archive replaces it.
set -eu
src=src/main/java/com/dy/tiktokinstaller/MainActivity.kt
name=$(sed -n 's/.*BUNDLE_ASSET = "\(.*\)"/\1/p' "$src")
count=$(sed -n 's/.*EXPECTED_APK_COUNT = \([0-9]*\)/\1/p' "$src")
work=$(mktemp -d)
mkdir "$work/splits"
for i in $(seq 1 "$count"); do echo "placeholder split $i" > "$work/splits/split_$i.apk"; done
echo "not a split" > "$work/splits/toc.txt"
mkdir -p "$1"
jar cfM "$1/$name" -C "$work" splits
rm -rf "$work"
