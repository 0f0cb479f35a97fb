#!/bin/sh
# Makes the replacement server's key (OUTDIR/server.p12) and a trust store holding its
# certificate alone (OUTDIR/trust.p12), both with the password "replacement".
set -e
out=${1:?usage: keys.sh OUTDIR}
[ -f "$out/server.p12" ] && [ -f "$out/trust.p12" ] && exit 0
mkdir -p "$out"
rm -f "$out/server.p12" "$out/trust.p12"
san=$(awk '!/^#/ { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' "$(dirname "$0")/hosts")
keytool -genkeypair -alias replacement -keyalg RSA -keysize 2048 -validity 3650 -dname CN=replacement \
  -ext "SAN=$san" -storetype PKCS12 -keystore "$out/server.p12" -storepass replacement -keypass replacement
keytool -exportcert -alias replacement -keystore "$out/server.p12" -storepass replacement -file "$out/server.crt"
keytool -importcert -noprompt -alias replacement -file "$out/server.crt" -storetype PKCS12 \
  -keystore "$out/trust.p12" -storepass replacement
rm "$out/server.crt"
