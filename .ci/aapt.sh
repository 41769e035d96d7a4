#!/bin/bash
# Unpacks the Android libraries (aar) that Maven copied to target/aar, puts their classes in
# target/classes, and has aapt make R for the app and each library from all their resources.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/generated-sources/r
RES=(-S src/main/res)
PKGS=()
for a in $T/aar/*.aar; do
  d=${a%.aar}
  [ -d "$d" ] || unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && [[ "$d" != *androidx.test* ]] && unzip -qo "$d/classes.jar" -d $T/classes
  [[ "$d" == *androidx.test* ]] && continue
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES+=(-S "$d/res")
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$EXTRA" -J $T/generated-sources/r \
  -M src/main/AndroidManifest.xml "${RES[@]}" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -F $T/resources.ap_
