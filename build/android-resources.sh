#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class path (target/classes),
# and runs aapt over the app's and the AARs' resources: R.java for every package, the resource
# apk, and the config through which Robolectric finds both.
set -euo pipefail
base=$1; out=$2
aars=$out/aars; ex=$out/aar; classes=$out/classes; gen=$out/generated-sources/r
mkdir -p "$ex" "$classes" "$gen"
res_args=(); pkgs=()
for a in "$aars"/*.aar; do
  n=$(basename "$a" .aar); d=$ex/$n
  if [ ! -f "$d/.done" ] || [ "$a" -nt "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$classes" -x 'META-INF/*'
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$classes" -x 'META-INF/*'; done
    touch "$d/.done"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$out/resources.apk" --extra-packages "$extra"
mkdir -p "$classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_custom_package=com.lorsalix.coopnovels\n' "$out/resources.apk" \
  > "$classes/com/android/tools/test_config.properties"
