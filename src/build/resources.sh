#!/usr/bin/env bash
# Links src/main/res with the support library AARs' res/ through Debian's aapt: writes R for the app
# and for each AAR package, the resources apk that Robolectric reads, and puts the AARs' classes on
# the class path (target/classes). Usage: resources.sh <target dir> [<gen dir> <classes dir>]
set -euo pipefail
target=$1
gen=${2:-$target/generated-sources/r}
classes=${3:-$target/classes}
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$gen" "$classes" "$target/test-classes/com/android/tools"
res_args=() packages=()
for file in "$target"/aars/*.aar; do
    aar=${file%.aar}
    [[ -d $aar ]] || unzip -qo "$file" -d "$aar"
    if [[ -f $aar/classes.jar ]]; then  # exit 11: a jar with nothing but META-INF
        unzip -qo "$aar/classes.jar" -x 'META-INF/*' -d "$classes" || (($? == 11))
    fi
    if [[ -d $aar/res ]] && [[ -n $(ls -A "$aar/res") ]]; then
        res_args+=(-S "$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework" -J "$gen" -F "$target/resources.apk" ${extra:+--extra-packages "$extra"}
# com.bridavex.jmapp.Manifest is kept in src/main/java; aapt's generated twin is dropped.
rm -f "$gen/com/bridavex/jmapp/Manifest.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=com.bridavex.jmapp
PROPS
