#!/usr/bin/env bash
# Run by Maven in generate-sources with the target folder: unpacks each AAR that Maven
# listed (aar-main.txt, aar-test.txt), puts its classes on the class path (target/classes
# for the app's, target/test-classes for test-only ones) and makes R with Debian's aapt.
set -euo pipefail
t=$1
cd "$(dirname "$0")"
mkdir -p "$t/aars" "$t/classes" "$t/test-classes" "$t/gen" "$t/tmp"
res=()
pkgs=com.firebase.ui.auth
main=:$(cat "$t/aar-main.txt"):
for a in $(tr ':' ' ' < "$t/aar-test.txt"); do
    d=$t/aars/$(basename "$a" .aar)-$(echo "$a" | md5sum | cut -c1-8)
    out=$t/test-classes
    if [[ $main == *":$a:"* ]]; then
        out=$t/classes
    fi
    [ -d "$d" ] || unzip -q "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        # 1 is unzip's warning for a jar with no classes
        [ ! -f "$j" ] || unzip -qo "$j" -d "$out" || [ $? -eq 1 ]
    done
    # AndroidX (for EasyPermissions' classes) redefines the support library's attributes:
    # the app's screens are on the support library, so its resources are the ones kept
    if [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && [[ $a != */androidx/* ]]; then
        res+=(-S "$d/res")
    fi
    pkgs=$pkgs:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/gen" --extra-packages "$pkgs" -F "$t/resources.ap_"
