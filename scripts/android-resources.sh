#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (their classes into target/classes), makes their resources
# readable by Debian's aapt 1, and has aapt write the R classes of the app and of every library.
set -euo pipefail
target=$1
aars=$target/aar-files
work=$target/aar-unpacked
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$gen" "$target/test-classes/com/android/tools"
stamp=$target/aar-unpacked.stamp
if [ ! -f "$stamp" ] || [ -n "$(find "$aars" src/main/res src/main/AndroidManifest.xml -newer "$stamp" 2>/dev/null | head -1)" ]; then
  rm -rf "$work" "$gen"; mkdir -p "$work" "$gen"
  res_args=(); packages=()
  for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$work/$name
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$target/classes"; fi
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"; done
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
      find "$dir/res" -name '*.xml' -exec sed -i -E '/<attr name="android:lStar"\s*\/>/d; s# android:lStar="[^"]*"##g' {} +
      res_args+=(-S "$dir/res")
    fi
  done
  extra=$(printf '%s\n' "${packages[@]}" | grep -vx com.belnelia.app | sort -u | paste -sd:)
  # API 29's framework-res.apk has no camera|microphone service types nor usesPermissionFlags; Robolectric reads the real manifest.
  mkdir -p "$target/aapt"
  sed 's/ android:foregroundServiceType="camera|microphone"//; s/ android:usesPermissionFlags="[^"]*"//' src/main/AndroidManifest.xml > "$target/aapt/AndroidManifest.xml"
  aapt package -f -m -J "$gen" -M "$target/aapt/AndroidManifest.xml" -S src/main/res "${res_args[@]}" \
    --auto-add-overlay --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
  # The app's own R.java is committed; public.xml pins the same ids.
  rm -f "$gen/com/belnelia/app/R.java"
  touch "$stamp"
fi
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.belnelia.app
PROPS
