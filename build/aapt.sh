#!/usr/bin/env bash
# Makes R (one R.java per package) and the resources APK that Robolectric reads, with Debian's aapt.
# The dependency plugin copied the AARs to target/aar-files: each is unpacked under target/aars, its classes
# go onto the class path (target/classes) and its res/ to aapt.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/aars" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
for file in "$target"/aar-files/*.aar; do
  dir="$target/aars/$(basename "$file" .aar)"
  [ "$dir" -nt "$file" ] || { rm -rf "$dir"; unzip -qo "$file" -d "$dir"; unzip -qo "$dir/classes.jar" -d "$target/classes"; }
done
res=(-S "$base/src/main/res")
packages=com.valrario.calling:com.valrario.android.multipicker
for aar in "$target"/aars/*/; do
  [ -d "$aar/res" ] && res+=(-S "$aar/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  [ -d "$aar/res" ] && [ -n "$package" ] && packages+=":$package"
done
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_custom_package=com.bradeno.android
android_merged_manifest=$base/src/main/AndroidManifest.xml
PROPS
