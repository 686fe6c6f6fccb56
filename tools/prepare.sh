#!/bin/bash
# Build step run by Maven (generate-sources): puts the aars' classes on the classpath, compiles the app's
# resources together with theirs into R classes and a resource package (Debian's aapt), tells Robolectric
# where they are, and makes the TLS key that stubs/server answers with and the tests trust.
set -e
IP=${1:-127.0.0.1}
T=target
mkdir -p $T/classes $T/aar $T/generated-sources/r $T/test-classes/com/android/tools $T/server
RES=""; PKGS=""
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    if [ ! -d "$dir" ]; then unzip -q -o "$aar" -d "$dir"; fi
    if [ -f "$dir/classes.jar" ]; then unzip -qq -o "$dir/classes.jar" -d $T/classes; fi
    # support-compat's res clashes with androidx core's attrs: only its classes are wanted
    case "$name" in support-compat-*) continue;; esac
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        RES="$RES -S $dir/res"
        PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
    --extra-packages "${PKGS#:}" -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.obrora.sudarshana.activitymanager
PROPS
{ echo "127.0.0.1 localhost"; grep -v '^#' stubs/server/hosts | awk -v ip="$IP" 'NF {print ip, $2}'; } > $T/server/hosts
if [ ! -f $T/server/keystore.p12 ]; then
    SAN=$(grep -v '^#' stubs/server/hosts | awk 'NF {printf "%sdns:%s", (n++ ? "," : ""), $2}')
    keytool -genkeypair -keyalg RSA -keysize 2048 -validity 3650 -alias server -dname CN=activitymanager \
        -ext "SAN=$SAN" -keystore $T/server/keystore.p12 -storetype PKCS12 \
        -storepass activitymanager -keypass activitymanager >/dev/null 2>&1
fi
