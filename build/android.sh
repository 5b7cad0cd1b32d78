#!/usr/bin/env bash
# Android part of the build, run by Maven in generate-sources (pom.xml):
# puts the classes of the AARs that Maven fetched on the class path, links the
# resources with Debian's aapt2 into the resource apk that Robolectric loads,
# generates com.velnevik.R and android.support.compat.R, the AIDL interfaces and the protobuf classes
# (Debian's protoc, the same version as protobuf-java in pom.xml), and tells Robolectric
# where the manifest, the resource apk and the assets are.
set -euo pipefail
cd "$(dirname "$0")/.."
main=src/main
out=target
gen=$out/generated-sources/android
work=$out/android
rm -rf "$work" "$gen"
mkdir -p "$work/aar" "$gen" "$out/classes/com/android/tools"

for aar in "$out"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$work/aar/$name"
    if [ -f "$work/aar/$name/classes.jar" ]; then
        unzip -qo "$work/aar/$name/classes.jar" -x 'META-INF/*' -d "$out/classes" > /dev/null 2>&1
    fi
done

# the ids that R.java gives keep their values
awk '/public static final class/ { type = $5 }
     /public static final int/ { sub(";", "", $7); print "com.velnevik.lightapp.evergrande:" type "/" $5 " = " $7 }' \
    src/main/java/com/velnevik/lightapp/evergrande/R.java > "$work/stable-ids.txt"

# generated resources and assets: the prebuilt database and the page package
mkdir -p "$work/res/raw" "$work/assets"
sqlite3 "$work/res/raw/appstore" < "$main/db/appstore.sql"
(cd "$main/pages" && zip -qr "../../../$work/assets/source.zip" .)

aapt2 compile --dir "$main/res" -o "$work/app.zip"
aapt2 compile --dir "$work/res" -o "$work/gen.zip"
aapt2 compile --dir "$work/aar/com.android.support.support-compat/res" -o "$work/compat.zip"
aapt2 link -o "$work/resources.ap_" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --manifest "$main/AndroidManifest.xml" -A "$main/assets" -A "$work/assets" \
    --stable-ids "$work/stable-ids.txt" \
    --java "$work/r" --extra-packages com.velnevik:android.support.compat \
    "$work/app.zip" "$work/gen.zip" "$work/compat.zip"
mkdir -p "$gen/com/velnevik" "$gen/android/support/compat"
cp "$work/r/com/velnevik/R.java" "$gen/com/velnevik/R.java"
cp "$work/r/android/support/compat/R.java" "$gen/android/support/compat/R.java"

for f in $(cd src/main/aidl && find . -name '*.aidl'); do
    aidl --lang=java -Isrc/main/aidl -o"$gen" "src/main/aidl/$f"
done

protoc -Isrc/main/proto --java_out="$gen" $(find src/main/proto -name '*.proto')

root=$(pwd)
cat > "$out/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/$main/AndroidManifest.xml
android_resource_apk=$root/$work/resources.ap_
android_custom_package=com.velnevik.lightapp.evergrande
PROPS
