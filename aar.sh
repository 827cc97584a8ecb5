#!/bin/sh
# Unpacks the AARs that Maven copied into target/aar, puts their classes beside the module's own,
# and makes every R class and the resource package (target/resources.ap_) with one aapt call.
# Run in a module folder: sh ../aar.sh <extra packages, ':'-separated, or -> <res dir>...
set -e
extra=$1; shift
mkdir -p target/classes target/generated-sources/r
S=""; P=""
[ "$extra" != "-" ] && P="$extra"
for a in target/aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d"; mkdir -p "$d"
  (cd "$d" && jar xf "../$(basename "$a")")
  if [ -f "$d/classes.jar" ]; then (cd target/classes && jar xf "../../$d/classes.jar"); fi
  [ -d "$d/res" ] && S="$S -S $d/res"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  P="$P${P:+:}$pkg"
done
own=""
for r in "$@"; do own="$own -S $r"; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $own $S --extra-packages "$P" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/resources.ap_
