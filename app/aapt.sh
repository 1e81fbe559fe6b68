#!/usr/bin/env bash
# Packs the app's manifest, resources and assets with the AARs' resources (Debian's aapt v1):
# target/resources.ap_ for Robolectric, and the libraries' R classes in target/generated-sources/aapt.
# The app's own R stays the tracked src/main/java/it/valneno/nonet/R.java (ids pinned by public.xml).
set -euo pipefail
main=../src/main
gen=target/generated-sources/aapt
rm -rf "$gen" && mkdir -p "$gen"
args=()
for res in ../libs/main/target/res/*; do args+=(-S "$res"); done
packages=$(sort -u ../libs/main/target/packages.txt | paste -sd: -)
aapt package -f -m -M "$main/AndroidManifest.xml" -S "$main/res" "${args[@]}" -A "$main/assets" \
  --auto-add-overlay --extra-packages "$packages" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F target/resources.ap_
rm -f "$gen/it/valneno/nonet/R.java"
