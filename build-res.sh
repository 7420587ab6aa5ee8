#!/usr/bin/env bash
# Called by Maven in generate-sources, after the AARs are copied to target/aar: unpacks them, puts
# their classes on the class paths, and has Debian's aapt make R and the resource apk from
# src/main/res and the AARs' res. Last it writes the config that points Robolectric at them.
set -euo pipefail
t=target
rm -rf $t/aar-unpacked $t/generated-sources/r
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=() packages=()
for aar in $t/aar/*.aar; do
    dir=$t/aar-unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    # Robolectric's own test AARs go on the test class path only.
    case "$(basename "$aar")" in androidx.*) classes=$t/test-classes ;; *) classes=$t/classes ;; esac
    unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$classes"
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    -J $t/generated-sources/r -F $t/resources.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > $t/test-classes/com/android/tools/test_config.properties <<CONFIG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.ixvovio.productivitytimer
CONFIG
