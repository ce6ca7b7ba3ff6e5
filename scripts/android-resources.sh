#!/usr/bin/env bash
# Unpacks every .aar on the Maven classpath, adds its classes to target/classes (a test-only .aar's
# to target/test-classes), and compiles the app's resources with the libraries' through Debian's
# aapt into R classes and a resource package.
set -euo pipefail
out=target/aar
gen=target/generated-sources/r
rm -rf "$out" "$gen"
mkdir -p "$out" "$gen" target/classes target/test-classes
libs=()
packages=()
IFS=: read -ra entries < target/test-classpath.txt || true
for aar in "${entries[@]}"; do
    [[ $aar == *.aar ]] || continue
    dir="$out/$(basename "$(dirname "$(dirname "$(dirname "$aar")")")")_$(basename "$(dirname "$(dirname "$aar")")")"
    classes=target/test-classes
    if grep -qF "$aar" target/classpath.txt; then
        classes=target/classes
    fi
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    [ "$classes" = target/classes ] || continue
    [ -d "$dir/res" ] && libs+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${libs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/smarttrack.ap_
