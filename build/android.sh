#!/bin/bash
# Called by the Maven build (generate-sources): unpacks the AARs, makes R and resources.ap_ with aapt,
# builds the native-lib stand-in with gcc and points Robolectric at the packed resources.
# Usage: android.sh TARGET_DIR JAVA_HOME AAR...
set -euo pipefail
cd "$(dirname "$0")/.."
target=$1 java_home=$2; shift 2
mkdir -p "$target/aars" "$target/classes" "$target/generated-sources/r" "$target/native" \
         "$target/test-classes/com/android/tools"
res=()
for aar in "$@"; do
  # name by group too: two AARs are both called runtime-1.1.1
  dir="$target/aars/$(basename "$(dirname "$(dirname "$(dirname "$aar")")")")-$(basename "$aar" .aar)"
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [[ -f $jar ]] && unzip -q -o "$jar" -d "$target/classes"
  done
  [[ -d $dir/res ]] && res+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
  -o "$target/native/libnative-lib.so" stubs/native-lib.c
echo "android_resource_apk=$target/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
