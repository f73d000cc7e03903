#!/bin/bash
# Makes the self-signed TLS certificate for the stand-in hosts (names from stubs/hosts), never committed:
# <dir>/server.p12 (key for the HTTPS stand-in) and <dir>/truststore.jks (for -Djavax.net.ssl.trustStore).
set -e
here=$(cd "$(dirname "$0")" && pwd)
dir=${1:-$here/../target/stubs-tls}
[ -f "$dir/server.p12" ] && [ -f "$dir/truststore.jks" ] && exit 0
mkdir -p "$dir"; rm -f "$dir/server.p12" "$dir/truststore.jks" "$dir/server.crt"
san=$(awk '!/^#/ {for (i = 2; i <= NF; i++) printf "dns:%s,", $i}' "$here/hosts")ip:127.0.0.1
keytool -genkeypair -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit \
  -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-in" -ext "SAN=$san" 2>/dev/null
keytool -exportcert -keystore "$dir/server.p12" -storepass changeit -alias stand-in -rfc -file "$dir/server.crt" 2>/dev/null
keytool -importcert -noprompt -keystore "$dir/truststore.jks" -storetype JKS -storepass changeit \
  -alias stand-in -rfc -file "$dir/server.crt" 2>/dev/null
