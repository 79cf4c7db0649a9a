#!/usr/bin/env bash
# Run by Maven in generate-sources (see ../shared/BUILD-NOTES.md): unpacks the classes of the
# androidx AARs into target/classes, links their resources and ours into target/app.apk with the
# ids of R.java pinned, writes the libraries' R classes and tells Robolectric where the apk is.
set -euo pipefail
T=target
X=$T/android
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$X" "$T/generated-sources/r"
mkdir -p "$X/aar" "$X/flat" "$X/lstar/res/values" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

# Debian's framework-res is API 29 and lacks android:attr/lStar, which androidx.core uses.
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$X/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$X/lstar/res/values/public.xml"
aapt package -f -x -M "$X/lstar/AndroidManifest.xml" -S "$X/lstar/res" -I "$FW" -F "$X/lstar.apk"

libs=()
pkgs=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$X/aar/$name
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$X/flat/$name.zip"
    libs+=(-R "$X/flat/$name.zip")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done

aapt2 compile --dir src/main/res -o "$X/flat/app.zip"
extra=$(IFS=:; echo "${pkgs[*]:1}")
aapt2 link -o "$T/app.apk" -I "$FW" -I "$X/lstar.apk" "${libs[@]}" -R "$X/flat/app.zip" --auto-add-overlay \
  --manifest src/main/AndroidManifest.xml --stable-ids build/stable-ids.txt \
  --java "$T/generated-sources/r" --custom-package "${pkgs[0]}" --extra-packages "$extra"

echo "android_resource_apk=$PWD/$T/app.apk" > "$T/test-classes/com/android/tools/test_config.properties"
