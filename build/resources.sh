#!/usr/bin/env bash
# Runs in Maven's generate-sources phase: puts the AARs' classes on the class path, makes R with
# Debian's aapt from src/main/res and the AARs' resources, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/res-gen/raw

unpack() { # $1 aar folder, $2 class output folder
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    [ "$1" != $T/aar/test ] || [ ! -e $T/aar/main/$(basename "$aar") ] || continue
    d=$T/aar/x/$(basename "$aar" .aar)
    if [ ! -d "$d" ]; then
      mkdir -p "$d" && unzip -qo "$aar" -d "$d"
      [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2" -x 'META-INF/*' 2>/dev/null
      for j in "$d"/libs/*.jar; do [ ! -e "$j" ] || unzip -qo "$j" -d "$2" -x 'META-INF/*' 2>/dev/null; done
      if [ -d "$d/res" ]; then # two things Debian's aapt 10 can't read
        { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i -E 's/<id name="([^"]*)"[^/]*\/>/<item type="id" name="\1"\/>/g'
        { grep -rl 'android:lStar' "$d/res" || true; } | xargs -r sed -i 's/android:lStar/android_lStar/g'
      fi
    fi
  done
}
unpack $T/aar/main $T/classes
unpack $T/aar/test $T/test-classes

# R.raw.baseconfiguration: the base configuration, zipped from the plain files kept in the repo
rm -f $T/res-gen/raw/baseconfiguration.zip
Z=$(realpath $T)/res-gen/raw/baseconfiguration.zip
(cd src/main/baseconfiguration && zip -qrX "$Z" .)

res=(-S src/main/res -S $T/res-gen)
pkgs=()
for d in $T/aar/x/*; do
  case "$d" in */material-*) continue;; esac # its classes only: its resources need AARs this app doesn't use
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ -f "$d/R.txt" ] && [ -s "$d/R.txt" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -J $T/generated-sources/r \
  --custom-package ch.cec.ircontrol.trial ${extra:+--extra-packages $extra} -F $T/resources.ap_ >/dev/null

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(realpath $T)/resources.ap_
android_custom_package=ch.cec.ircontrol.trial
P
