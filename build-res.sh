#!/bin/bash
# Called by pom.xml in target/: unpacks the AARs that Maven copied to aar/, puts their classes on the
# class path (aar/test only: test-classes), makes R for the app and each AAR's package with aapt, and
# writes the resources file and test_config.properties that Robolectric reads. $1: framework-res.apk
set -e
src=$(cd ../src/main && pwd)
res="-S $src/res"
pkgs=
mkdir -p classes test-classes/com/android/tools generated-sources/r
for a in aar/test/*.aar; do
    n=$(basename "$a" .aar)
    rm -rf "unpacked/$n" && mkdir -p "unpacked/$n"
    (cd "unpacked/$n" && jar xf "../../$a")
    if [ -f "aar/main/$n.aar" ]; then out=classes; else out=test-classes; fi
    (cd $out && jar xf "../unpacked/$n/classes.jar")
    if [ $out = classes ]; then
        if [ -d "unpacked/$n/res" ]; then res="$res -S unpacked/$n/res"; fi
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "unpacked/$n/AndroidManifest.xml")"
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" -J generated-sources/r \
    -M "$src/AndroidManifest.xml" $res -A "$src/assets" -I "$1" -F resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_custom_package=com.talvetor.square\n' \
    "$PWD/resources.ap_" "$src/AndroidManifest.xml" "$src/assets" > test-classes/com/android/tools/test_config.properties
