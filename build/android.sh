#!/usr/bin/env bash
# Android steps Maven has no plugin for: unpacks the AAR dependencies onto the class path, generates R with aapt
# (app res plus each AAR's res), the AIDL interfaces with aidl, and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PACKAGE=com.ralrevik.android.wink.projectone
EXTRA=com.norrefen.common:com.ralrevik.android.wink.api:com.facebook:com.google.android.gms
RES_ARGS=()
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/generated-sources/aidl

unpack() { # aar, class output folder
  local dir=$T/aar-unpacked/$(basename "$1" .aar)
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null || true
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES_ARGS+=(-S "$dir/res")
    EXTRA="$EXTRA:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
}
for aar in $T/aar/*.aar; do unpack "$aar" $T/classes; done
for aar in $T/test-aar/*.aar; do [ -f "$T/aar/$(basename "$aar")" ] || unpack "$aar" $T/test-classes; done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${RES_ARGS[@]}" \
  -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$EXTRA"

find src/main/aidl -name '*.aidl' ! -name 'Edison[DG]*' -print0 2>/dev/null |
  xargs -0 -r -n1 aidl -Isrc/main/aidl -o$T/generated-sources/aidl

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS

# the JVM's hosts file (-Djdk.net.hosts.file): build/hosts, and this machine's own name (InetAddress.getLocalHost)
{ cat build/hosts; echo; echo "$(awk '$2 == "localhost" {print $1; exit}' build/hosts) $(hostname)"; } > $T/hosts
