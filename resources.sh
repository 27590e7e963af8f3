#!/bin/sh
# Compiles and links src/main/res with Debian's aapt2 into target/aapt2/ixvelia.ap_, which
# Robolectric loads. The committed R.java is the only record of the ids, so the stable-ids file is
# made from it here and every resource keeps the id that the code was compiled with.
set -e
out=target/aapt2
mkdir -p "$out"
awk '/static final class/ { type = $5 }
     /public static int/ { sub(";", "", $6); print "app.ixvelia:" type "/" $4 " = " $6 }' \
    src/main/java/app/ixvelia/R.java > "$out/stable-ids.txt"
rm -f "$out/compiled.zip"
aapt2 compile --dir src/main/res -o "$out/compiled.zip"
aapt2 link -o "$out/ixvelia.ap_" --manifest src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    --stable-ids "$out/stable-ids.txt" "$out/compiled.zip"

# The stand-in server's certificate for dictation-service.example; the tests' JVM trusts it
# through javax.net.ssl.trustStore (pom.xml).
rm -f "$out/stub-tls.p12"
keytool -genkeypair -keystore "$out/stub-tls.p12" -storetype PKCS12 -storepass stand-in \
    -alias stand-in -keyalg EC -validity 30 -dname CN=dictation-service.example \
    -ext SAN=dns:dictation-service.example 2>/dev/null
