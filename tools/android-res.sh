#!/bin/bash
# Unpacks the AARs Maven resolved (lists written by dependency:build-classpath),
# puts their classes into target/classes (main) or target/test-classes (test-only),
# and runs Debian's aapt: R.java for the app and every library package + a resource APK for Robolectric.
set -euo pipefail
B=${2:-$PWD/target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PKG=${1:?app package}
rm -rf "$B/aar" "$B/generated-sources/r"
mkdir -p "$B/aar" "$B/generated-sources/r" "$B/classes" "$B/test-classes/com/android/tools"
res_args=(); pkgs=()
unpack() { # $1 = aar file, $2 = dir for its classes
  local d="$B/aar/$(basename "$1" .aar)"
  mkdir -p "$d" && (cd "$d" && jar xf "$1")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$2" && jar xf "$j"); done
  rm -rf "$2/META-INF"
  [ "$2" = "$B/classes" ] || return 0   # test-only AARs: classes only
  if [ -d "$d/res" ]; then
    # aapt2-only spellings in library res that Debian's aapt (v1) rejects: <id name=".."/>, and a format on android: attrs in styleables
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' \
      -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#<dimen name="\([^"]*\)">\([-0-9.]*%\)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
    rm -rf "$d"/res/*-v3[0-9]   # for API 30+ devices; they name framework res that API 29's framework-res.apk lacks
    # aapt v1 does not see ids that are declared later in a file: turn references into declarations
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#="@id/#="@+id/#g' -e 's#android:lStar="[^"]*"##g' {} +
    res_args+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
}
for a in $(tr ':' ' ' < "$B/aars-main.txt"); do unpack "$a" "$B/classes"; done
for a in $(tr ':' ' ' < "$B/aars-test.txt"); do unpack "$a" "$B/test-classes"; done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$B/generated-sources/r" -F "$B/resources.ap_"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$B/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$APP_PKG
PROPS
