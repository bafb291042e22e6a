#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources). Maven has no unarchiver for the AndroidX AARs
# that copy-dependencies put in target/aars, so this unzips their classes into target/classes and
# packages the app's and the libraries' resources with Debian's aapt, which writes their R classes
# and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=()
packages=()
for aar in "$t"/aars/*.aar; do
    dir="$t/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$t/classes"; fi
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        # aapt 10 (API 29) reads neither <id name=…/> nor the API 31 attribute android:lStar.
        find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i \
            -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"/d' {} +
        res+=(-S "$dir/res")
    fi
done
# aapt 10 also refuses manifest attributes newer than API 29; Robolectric reads this copy.
sed 's/ android:dataExtractionRules="[^"]*"//' src/main/AndroidManifest.xml > "$t/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$t/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$t/generated-sources/r" \
    -F "$t/resources.ap_"
# The committed src/main/java/app/evvidex/R.java stays the app's R; res/values/public.xml keeps its ids.
rm "$t/generated-sources/r/app/evvidex/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/$t/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=app.evvidex
EOF
