#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar, puts their
# classes into target/classes, links the app's and the libraries' resources with Debian's aapt into
# R.java and a resource apk, and tells Robolectric where they are.
set -euo pipefail
top=$(pwd); t=$top/target; x=$t/aar/x
rm -rf "$x" "$t/generated-sources/r"; mkdir -p "$x" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=(); pkgs=()
for f in "$t"/aar/*.aar; do
    d=$x/$(basename "$f" .aar); unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -q -o "$j" -d "$t/classes"
    done
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    n=0; [ -f "$d/classes.jar" ] && n=$(unzip -p "$d/classes.jar" | grep -ac "${pkg//.//}/R\\$" || true)
    [ "$n" -gt 0 ] && pkgs+=("$pkg")
    [ -d "$d/res" ] || continue
    # Rewrite what the newer resource compiler takes and aapt v1 refuses.
    rm -rf "$d"/res/*-v3[0-9]* "$d"/res/*-v[4-9][0-9]*
    find "$d/res" -name '*.xml' -exec sed -i -E \
        -e 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' \
        -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' \
        -e 's|(<attr name="android:[^"]*") format="[^"]*"|\1|g' \
        -e 's|<dimen name="([^"]*)">([0-9.]+%)</dimen>|<item type="dimen" format="fraction" name="\1">\2</item>|g' {} +
    [ -d "$d/res/layout" ] && sed -i 's|"@id/|"@+id/|g' "$d"/res/layout*/*.xml
    res+=(-S "$d/res")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=ge.androidgames.nfcpassportreader
PROPS
