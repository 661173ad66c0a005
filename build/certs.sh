#!/usr/bin/env bash
# Makes the stand-in chat server's self-signed certificate (naming every host in stubs/hosts) and a trust store
# holding it, for -Djavax.net.ssl.trustStore. Kept under target/stubs; made again only when missing.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
dir="$target/stubs"
[ -f "$dir/truststore.p12" ] && exit 0
mkdir -p "$dir"
san=$(awk '!/^#/ && NF==2 {printf "%sdns:%s", (n++ ? "," : ""), $2}' "$base/stubs/hosts"),ip:127.0.0.1
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stand-in \
  -ext "san=$san" -keystore "$dir/keystore.p12" -storetype PKCS12 -storepass changeit -keypass changeit -noprompt
keytool -exportcert -alias server -keystore "$dir/keystore.p12" -storepass changeit -rfc -file "$dir/server.cer"
keytool -importcert -alias server -file "$dir/server.cer" -keystore "$dir/truststore.p12" -storetype PKCS12 \
  -storepass changeit -noprompt
