#!/usr/bin/env bash
# Android part of the Maven build (pom.xml runs it in generate-sources): unzips the AARs that
# maven-dependency-plugin copied into target/aar, puts their classes on the class path, and links
# the app's resources with those of the libraries and of Capacitor into target/android/resources.ap_
# with Debian's aapt, generating the libraries' R classes; the app's own R is src/main/java/.../R.java.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar/x" "$T/android" "$T/generated-sources/aapt"
mkdir -p "$T/aar/x" "$T/android" "$T/generated-sources/aapt" "$T/classes" "$T/test-classes/com/android/tools"
res=(-S src/main/res -S "$CAP/res")
packages=com.getcapacitor.android
for aar in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
  dir="$T/aar/x/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  case "$aar" in */test/*) out="$T/test-classes" ;; *) out="$T/classes" ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out"; done
  if [ -d "$dir/res" ] && [ "$out" = "$T/classes" ]; then
    # aapt1 does not know the <id name="x"/> shorthand of newer AARs.
    find "$dir/res" -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ] && [ "$out" = "$T/classes" ]; then
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
done
# framework-res.apk is API 29: the few newer framework attrs the libraries use are declared in a
# small "android" package, each pinned to the id that android-all gives it.
{ aapt package -f -x -M build/framework-extra/AndroidManifest.xml -S build/framework-extra/res \
  -I "$FRAMEWORK" -F "$T/android/framework-extra.apk"
  aapt package -f -m --no-crunch --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I "$FRAMEWORK" -I "$T/android/framework-extra.apk" "${res[@]}" -A "$CAP/assets" \
  --extra-packages "$packages" -J "$T/generated-sources/aapt" -F "$T/android/resources.ap_"; } 2>&1 \
  | { grep -v -e '^ResourceType W' -e 'resource #0101' -e 'has no default translation' || true; }
rm -rf "$T/classes/META-INF" "$T/test-classes/META-INF"
# The app's R is the hand-written one in src/main/java.
rm -f "$T/generated-sources/aapt/cn/zenbemex/yueshenghuo/local/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/android/resources.ap_
android_custom_package=cn.zenbemex.yueshenghuo.local
PROPS
