#!/usr/bin/env bash
# Run by Maven in generate-sources. Maven puts no AAR on a class path, so this unpacks the AARs
# that maven-dependency-plugin listed: their classes go to target/classes (the test-only ones to
# target/test-aar-classes), and their resources are linked with the app's by aapt2 (Debian's
# aapt package) against Debian's framework-res. The link writes R for the app and every library
# with the same ids, and target/resources.ap_, which Robolectric reads through
# src/test/resources/com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/res-flat" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/res-flat" "$T/generated-sources/r" "$T/classes" "$T/test-aar-classes" "$T/tmp"

overlays=()
packages=()
unpack() {
  local aar=$1 classes=$2
  local name
  name=$(basename "$aar" .aar)
  local dir=$T/aar/$name
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$classes"; fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$T/res-flat/$name.zip"
    # Deepest first: each library is listed after what it depends on, so it may override it.
    overlays=(-R "$T/res-flat/$name.zip" "${overlays[@]}")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
}

main_aars=$(tr ':' '\n' < "$T/aars-main.txt")
for aar in $main_aars; do unpack "$aar" "$T/classes"; done
for aar in $(tr ':' '\n' < "$T/aars-test.txt"); do
  if ! grep -qxF "$aar" <<< "$main_aars"; then unpack "$aar" "$T/test-aar-classes"; fi
done

aapt2 compile --dir src/main/res -o "$T/res-flat/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml \
  --java "$T/generated-sources/r" -o "$T/resources.ap_" -A src/main/assets \
  --auto-add-overlay --extra-packages "$extra" "${overlays[@]}" -R "$T/res-flat/app.zip"
