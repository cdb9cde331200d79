#!/usr/bin/env bash
# Run by Maven before compiling, with Capacitor's src/main folder as its argument. Unpacks the AARs'
# classes onto the class paths, then has Debian's aapt make, from the app's res, Capacitor's and the
# AARs', the R classes of every package and the resource apk (with the assets) that Robolectric loads.
set -euo pipefail
cap=$1
top=$(cd "$(dirname "$0")/.." && pwd)
out=$top/target
rm -rf "$out/aar" "$out/test-aar" "$out/generated-sources/r" "$out/assets"
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r" "$out/assets"

# Unpacks each AAR of folder $1 into $2, and its jars into the class folder $3.
unpack() {
  for aar in "$1"/*.aar; do
    local dir=$2/$(basename "$aar" .aar)
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$3"; fi
    done
  done
}
unpack "$out/aars" "$out/aar" "$out/classes"
unpack "$out/test-aars" "$out/test-aar" "$out/test-classes"

res=() packages=com.getcapacitor.android
for dir in "$out"/aar/*; do
  [ -d "$dir/res" ] || continue
  res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  fi
  # aapt 1 knows neither the <id name="x"/> shorthand nor android:lStar (API 31).
  sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; /android:lStar/d' \
    "$dir"/res/values*/*.xml
done

cp -r "$cap/assets/." "$top/src/main/assets/." "$out/assets/"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$top/src/main/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
  -S "$top/src/main/res" -S "$cap/res" "${res[@]}" --extra-packages "$packages" \
  -A "$out/assets" -J "$out/generated-sources/r" -F "$out/resources.apk"

# The app's R and coordinatorlayout's are committed with their ids.
rm "$out/generated-sources/r/com/quavora/app/R.java" \
  "$out/generated-sources/r/androidx/coordinatorlayout/R.java"
# ColorStateListInflaterCompat reads android:lStar on API 31+; it finds the app's lStar there.
sed -i -E 's/^(\s*public static int ColorStateListItem_)lStar = ([0-9]+);$/&\n\1android_lStar = \2;/' \
  "$out/generated-sources/r/androidx/core/R.java"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.apk
android_custom_package=com.quavora.app
PROPS
