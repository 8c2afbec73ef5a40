#!/bin/bash
# Build step (pom.xml): unpacks the AARs in target/aars (classes into target/classes, res for aapt),
# then aapt writes R (target/generated-sources/r) and the resource apk target/app.apk.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/generated-sources/r
RES=() PKGS=com.jieli.ac692x_case.common
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  rm -rf "$d" && mkdir -p "$d"
  unzip -qo "$a" -d "$d"
  # support-v4's classes.jar is empty: unzip fails on it
  unzip -qo "$d/classes.jar" -x 'META-INF/*' -d $T/classes 2>/dev/null || true
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  PKGS=$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${RES[@]}" --extra-packages "$PKGS" \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/app.apk
