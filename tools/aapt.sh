#!/bin/sh
# Run by maven-antrun-plugin in generate-sources (see pom.xml); $1 = ${basedir}.
# maven-dependency-plugin has copied every AAR to target/aars/. This script unpacks them,
# puts their classes into target/classes (Maven puts no AAR on a class path), runs aapt over
# the app's res and every AAR's res (R.java for each package, and target/resources.ap_, the
# apk Robolectric loads), and writes test_config.properties, which points Robolectric at it.
set -eu
B=$1
T=$B/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1"; }

RES="-S $B/src/main/res"                 # first -S wins: the app's res override the libraries'
PKGS=""
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
for aar in "$T"/aars/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ]; then RES="$RES -S $d/res"; fi
  PKGS="$PKGS:$(pkg "$d/AndroidManifest.xml")"
done

aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  $RES \
  -A "$B/src/main/assets" \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_" \
  --extra-packages "${PKGS#:}"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF2
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$(pkg "$B/src/main/AndroidManifest.xml")
EOF2
