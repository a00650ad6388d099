#!/bin/bash
# Called by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin has copied
# every AAR to target/aar/{main,test}/*.aar. Usage: aar-prep.sh <basedir> <build dir>
#  1. unzips each AAR to target/aar/x/<name>/ and its classes.jar (+ libs/*.jar) into target/classes
#     (compile scope) or target/test-classes (test scope), so Maven's class paths see them
#  2. one aapt run over all AAR res/ dirs (+ src/main/res): resource APK target/resources.ap_ and
#     R.java for the app package and every AAR package (--extra-packages), compiled into target/classes
#     (src/main/assets goes into the APK too, so Robolectric's AssetManager sees it)
#  3. writes target/test-classes/com/android/tools/test_config.properties for Robolectric
# Needs Debian's aapt and android-framework-res (apt-get install aapt android-framework-res).
set -euo pipefail
BASE=$(cd "${1:-.}" && pwd)
T=$(mkdir -p "${2:-$BASE/target}" && cd "${2:-$BASE/target}" && pwd)
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
command -v aapt >/dev/null && [ -f "$FW" ] || {
  echo "aar-prep: needs aapt and $FW (apt-get install aapt android-framework-res)" >&2; exit 1; }

# 1. AAR classes onto the class path
X=$T/aar/x; rm -rf "$X"; mkdir -p "$X" "$T/classes" "$T/test-classes/com/android/tools"
for scope in main test; do
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  for aar in "$T/aar/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    d=$X/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$dest"; fi
    done
  done
done

# 2. resources and R classes
res_args=(); pkgs=()
if [ -d "$BASE/src/main/res" ]; then res_args+=(-S "$BASE/src/main/res"); fi
asset_args=(); if [ -d "$BASE/src/main/assets" ]; then asset_args+=(-A "$BASE/src/main/assets"); fi
for d in "$X"/*/; do
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # aapt 1 fixes: android:lStar (API 31) is unknown to the API-29 framework-res.apk it links
    # against; it wants <item type="id" name=".."/> where AARs now write <id name=".."/>
    grep -rlE 'android:lStar|<id ' "$d/res" | xargs -r sed -i -E \
      '/<attr name="android:lStar"/d; s/ android:lStar="[^"]*"//g; s/<id (name="[^"]*")/<item type="id" \1/g' || true
    res_args+=(-S "$d/res")
  fi
  if [ -d "$d/assets" ]; then asset_args+=(-A "$d/assets"); fi
done
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^$' | sort -u | grep -vx "$app_pkg" | paste -sd:)
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$MANIFEST" -I "$FW" "${res_args[@]}" "${asset_args[@]}" \
  --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/resources.ap_"
find "$T/generated-sources/r" -name R.java > "$T/r-sources.txt"
javac -nowarn -encoding UTF-8 -d "$T/classes" @"$T/r-sources.txt"

# 3. Robolectric: use the resource APK and manifest made here
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$MANIFEST
android_custom_package=$app_pkg
EOF
echo "aar-prep: $(ls -d "$X"/*/ | wc -l) AARs, R classes for $(wc -l < "$T/r-sources.txt") packages"
