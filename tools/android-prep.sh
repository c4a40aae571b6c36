#!/usr/bin/env bash
# Maven's generate-sources step, doing what the Android Gradle plugin would: unpacks the AARs'
# classes onto the class path with an R class each, compiles the app's manifest and res with
# Debian's aapt, and copies react-native-video's plug-in API out of node_modules.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
gen=$t/generated-sources
mkdir -p $t/classes $gen/r $gen/rnv/com/brentvatne/react

n=0
for aar in $t/aar/*.aar; do
  x=$t/aar-unpacked/$(basename "$aar" .aar)
  rm -rf "$x" && mkdir -p "$x"
  unzip -qo "$aar" -d "$x"
  [ -f "$x/classes.jar" ] && unzip -qo "$x/classes.jar" -d $t/classes
  [ -s "$x/R.txt" ] || continue
  # An AAR's R.txt holds 0x0 ids, so each AAR gets a made-up range of its own.
  n=$((n + 1))
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
  mkdir -p "$gen/r/${pkg//.//}"
  sort -s -k2,2 "$x/R.txt" | awk -v pkg="$pkg" -v base=$((0x7e000000 + n * 0x10000)) '
    BEGIN { print "package " pkg ";\npublic final class R {" }
    $2 != type { if (type != "") print "}"; type = $2; print "public static final class " type " {" }
    $1 == "int[]" { v = $0; sub(/^[^{]*/, "", v); print "public static final int[] " $3 " = " v ";"; next }
    $2 == "styleable" { print "public static final int " $3 " = " $4 ";"; next }
    { printf "public static final int %s = 0x%x;\n", $3, base + NR }
    END { if (type != "") print "}"; print "}" }' > "$gen/r/${pkg//.//}/R.java"
done

aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk -J $gen/r -F $t/resources.ap_

# Only the plug-in API, which compiles without the rest of the player.
rnv=node_modules/react-native-video/android/src/main/java/com/brentvatne
(cd $rnv/.. && cp --parents brentvatne/{react/{RNVPlugin,ReactNativeVideoManager},exoplayer/{RNVExoplayerPlugin,DRMManagerSpec},common/api/{Source,BufferConfig,DRMProps,CMCDProps,AdsProps,SideLoadedTextTrack,SideLoadedTextTrackList},common/toolbox/{ReactBridgeUtils,DebugLog}}.kt "$OLDPWD/$gen/rnv/com/")
# Gradle would generate this from the package's build options; IMA ads are not built in.
printf 'package com.brentvatne.react;\npublic final class BuildConfig {\n  public static final boolean USE_EXOPLAYER_IMA = false;\n}\n' \
  > $gen/rnv/com/brentvatne/react/BuildConfig.java
