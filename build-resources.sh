#!/usr/bin/env bash
# Unpacks the support library AARs that Maven copied to target/aars (classes to target/aar-classes)
# and makes R.java (target/gen) and the resource apk (target/resources.ap_) with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar-classes aar gen && mkdir -p aar-classes aar gen
res=(-S ../src/main/res)
packages=com.valtavo.vpngate.alpha
for file in aars/*.aar; do
    dir=aar/$(basename "$file" .aar)
    unzip -qo "$file" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d aar-classes; fi
    done
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -J gen -F resources.ap_ \
    --extra-packages "$packages" "${res[@]}"
