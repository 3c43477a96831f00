#!/usr/bin/env bash
# Called by pom.xml: unpacks the AARs that Maven copied into target/aars onto the class paths,
# makes R and the compiled resources with aapt, tells Robolectric where they are, and makes the
# stand-in server's certificate. Arguments: the target folder, java.home.
set -euo pipefail
export LC_ALL=C
t=$1; java_home=$2
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=(-S src/main/res); packages=()
for scope in compile test; do
    out=$t/classes; [ $scope = test ] && out=$t/test-classes
    for aar in "$t"/aars/$scope/*.aar; do
        [ -f "$aar" ] || continue
        d=$t/aar/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$j" ] && unzip -qo "$j" -x META-INF/MANIFEST.MF -d "$out"
        done
        # androidx.core is here for its classes alone: its res clash with support-compat's.
        if [ $scope = compile ] && [[ $aar != */androidx.* ]]; then
            [ -d "$d/res" ] && res+=(-S "$d/res")
            packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
        fi
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.garnenia.uttam
EOF
if [ ! -f "$t/truststore.p12" ]; then
    keytool=$java_home/bin/keytool
    rm -f "$t/standin.p12" "$t/standin.cer"
    "$keytool" -genkeypair -keystore "$t/standin.p12" -storepass standin -alias standin -keyalg RSA \
        -dname CN=backend.example -ext san=dns:backend.example -validity 3650 -noprompt
    "$keytool" -exportcert -keystore "$t/standin.p12" -storepass standin -alias standin -file "$t/standin.cer"
    "$keytool" -importcert -keystore "$t/truststore.p12" -storepass standin -storetype PKCS12 \
        -alias standin -file "$t/standin.cer" -noprompt
fi
