#!/bin/bash
# Unpacks the AAR dependencies into target/classes and makes R (for the app, tv.tok and
# every library) and the binary resources (target/resources.ap_) with Debian's aapt.
set -euo pipefail
BASE=$1; OUT=$2; FW=$3
AAR=$OUT/aar; GEN=$OUT/generated-sources/r
mkdir -p "$GEN" "$OUT/classes"
rm -rf "$AAR"; mkdir -p "$AAR"
for f in "$OUT"/aar-files/*.aar; do
  [ -f "$f" ] || continue; n=$(basename "$f" .aar)
  mkdir -p "$AAR/$n"; unzip -qo "$f" -d "$AAR/$n"
done
for j in "$AAR"/*/classes.jar "$AAR"/*/libs/*.jar; do
  [ -f "$j" ] || continue; unzip -qo "$j" -d "$OUT/classes"
done
rm -f "$OUT/classes/META-INF/MANIFEST.MF"
RES=(-S "$BASE/src/main/res"); PKGS=(tv.tok)
for d in "$AAR"/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
ASSETS=()
[ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" "${RES[@]}" "${ASSETS[@]}" \
  -I "$FW" -J "$GEN" --extra-packages "$EXTRA" -F "$OUT/resources.ap_"
