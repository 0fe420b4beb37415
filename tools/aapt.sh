#!/usr/bin/env bash
# Unpacks the Support Library AARs onto the class path, then has Debian's aapt make R and the
# resource APK from src/main/res and the AARs' res, and tells Robolectric where they are.
set -euo pipefail
base=$1 out=$2
res=() pkgs=()
for f in "$out"/aar/*.aar; do
  d=${f%.aar}
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$f" -d "$d"
  case $(basename "$d") in androidx.test*) cls=$out/test-classes ;; *) cls=$out/classes ;; esac
  mkdir -p "$cls"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$cls"
  case $(basename "$d") in androidx.*) continue ;; esac
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" -F "$out/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.cyvoza
PROPS
