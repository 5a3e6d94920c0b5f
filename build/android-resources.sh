#!/usr/bin/env bash
# Stands in for the Android Gradle plugin's resource steps, run by Maven before compiling:
# unpacks the AARs that Maven copied into target/aar (and target/test-aar), puts each one's
# classes beside the app's, and has Debian's aapt (v1) make R for the app, Capacitor and every
# AAR, and the resource APK with the app's and Capacitor's assets that Robolectric loads.
set -euo pipefail
capacitor=$1
target=target
mkdir -p "$target/classes" "$target/generated-sources/r"

unpack() {
  local dir=${1%.aar}
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && jar xf "../$(basename "$1")")
}

# Test AARs only need their classes.jar, which surefire puts on the test class path.
for aar in "$target"/test-aar/*.aar; do unpack "$aar"; done

res=(-S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aar/*.aar; do
  unpack "$aar"
  dir=${aar%.aar}
  (cd "$target/classes" && jar xf "../../$dir/classes.jar")
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects <id name="x"/>; this staged copy says the same as an id item.
    find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done

aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
  -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -A src/main/assets -A "$capacitor/assets" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
