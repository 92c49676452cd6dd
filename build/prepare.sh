#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the support-library aars (Maven puts no aar on the
# classpath), fetches pdf.js into the assets, makes R and the resource package with aapt, tells
# Robolectric where they are, and makes what the stand-in server needs here (a TLS key for its host
# names and a hosts file naming them).
set -eu
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/aar $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
for a in $t/aars/*.aar; do
  n=$(basename "$a" .aar)
  if [ ! -d "$t/aar/$n" ]; then
    unzip -q -o "$a" -d "$t/aar/$n"
    for j in "$t/aar/$n/classes.jar" "$t/aar/$n"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d $t/classes
    done
  fi
done
# pdf.js for the report viewer (assets/pdfjs/web/viewer.html), from the npm package pdfjs-dist.
pdfjs=src/main/assets/pdfjs/build
if [ ! -f $pdfjs/pdf.min.js ] || [ ! -f $pdfjs/pdf.worker.min.js ]; then
  npm pack -q pdfjs-dist@3.11.174 --pack-destination $t >/dev/null
  mkdir -p $pdfjs
  tar -xzf $t/pdfjs-dist-3.11.174.tgz -C $pdfjs --strip-components=2 package/build/pdf.min.js package/build/pdf.worker.min.js
fi
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res -S $t/aar/appcompat-v7-25.3.1/res -S $t/aar/recyclerview-v7-25.3.1/res \
  --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview \
  -I /usr/share/android-framework-res/framework-res.apk "${assets[@]}" -F $t/resources.ap_
root=$(pwd)
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$t/resources.ap_
android_custom_package=com.example.achc.achcywapptest
PROPS
hosts="api.example service.example api.service.example api-test.example test-api.example test.server.example test.corp.example bstest.service.example bstest.server.example api.company.example api.backend.example"
# WTDAPI_ADDR lets builds side by side each use their own loopback address.
echo "${WTDAPI_ADDR:-127.0.0.1} $hosts" > $t/hosts
echo "127.0.0.1 localhost" >> $t/hosts
if [ ! -f $t/wtdapi.jks ]; then
  san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)dns:localhost,ip:127.0.0.1
  keytool -genkeypair -keystore $t/wtdapi.jks -storepass wtdapi -keypass wtdapi -alias wtdapi \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=wtdapi -ext "SAN=$san" >/dev/null 2>&1
  keytool -exportcert -keystore $t/wtdapi.jks -storepass wtdapi -alias wtdapi -file $t/wtdapi.crt >/dev/null 2>&1
  keytool -importcert -noprompt -keystore $t/wtdapi-trust.jks -storepass wtdapi -alias wtdapi -file $t/wtdapi.crt >/dev/null 2>&1
fi
