#!/usr/bin/env bash
# Unpacks the AARs (classes into the build's classes, res/ to aapt), then makes R.java for the app and
# the libraries' packages, and the resource apk that Robolectric reads.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
t=${1:-$top/target}
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools" "$t/classes" "$t/aar"
args=() pkgs=()
for f in "$t"/aar-files/*.aar; do
  aar="$t/aar/$(basename "$f" .aar)"
  if [ ! -f "$aar/.done" ]; then
    rm -rf "$aar" && mkdir -p "$aar" && (cd "$aar" && unzip -qo "$f")
    [ -f "$aar/classes.jar" ] && (cd "$t/classes" && unzip -qo "$aar/classes.jar" -x 'META-INF/*' || [ $? -eq 11 ])
    touch "$aar/.done"
  fi
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    args+=(-S "$aar/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
assets=()
[ -d "$top/src/main/assets" ] && assets=(-A "$top/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=com.mivorio.dev805483.app912635
PROPS
