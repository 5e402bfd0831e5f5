#!/bin/sh
# Build step run by Maven (generate-sources): unpacks the AARs, makes the R classes and the
# resources APK with Debian's aapt, and compiles the JNI stand-ins under stubs/ with gcc.
set -e
T="$1"; FW="$2"; JH="$3"; B="$(dirname "$T")"
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/native"
RES="-S $B/src/main/res"
PKGS="com.adobe.dcmscan:com.adobe.libs.services:com.adobe.libs.signature"
for a in "$T"/aar/*.aar; do
  d="${a%.aar}"
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/classes"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES="$RES -S $d/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$PKGS" -J "$T/generated-sources/r" \
  -M "$B/src/main/AndroidManifest.xml" $RES -I "$FW" -F "$T/resources.ap_"
INC="-I$JH/include -I$JH/include/linux"
for c in "$B"/stubs/native/*.c; do
  [ -f "$c" ] || continue
  n="$(basename "$c" .c)"
  gcc -shared -fPIC -O2 $INC -o "$T/native/lib$n.so" "$c" -lm
done
