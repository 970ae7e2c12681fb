#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-test-resources) for the replacement server
# (stubs/server), which listens on 127.0.0.1:443 in the tests' and the start's JVM:
#  - a key and a certificate for every host name the app calls -> $1/server/keystore.p12
#  - a trust store with that certificate                       -> $1/server/truststore.p12
#    (the JVM trusts it through -Djavax.net.ssl.trustStore)
#  - a hosts file pointing those names at 127.0.0.1            -> $1/server/hosts
#    (read through -Djdk.net.hosts.file: every other name fails to resolve)
set -euo pipefail
out=$1/server
hosts=(api.backend.example test-api.backend.example common-api.backend.example
  asset.example test-asset.example api-cdn.example test-api-cdn.example
  weather.example test-weather.example detail.example test-detail.example
  emergency.example test-emergency.example timeline.example test-timeline.example
  family-group.example test-family-group.example
  pro-api-limit.service.example dev-api-limit.service.example offline-tiles.example
  maps.googleapis.com maps.google.co.jp cyberjapandata2.gsi.go.jp google.org www.google.org)
[ -f "$out/truststore.p12" ] && [ "$out/hosts" -nt "$0" ] && exit 0
rm -rf "$out"; mkdir -p "$out"
san=$(printf 'dns:%s,' "${hosts[@]}"); san=${san%,}
keytool -genkeypair -noprompt -keystore "$out/keystore.p12" -storetype PKCS12 -storepass changeit \
  -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=api.backend.example" -ext "SAN=$san" 2>/dev/null
keytool -exportcert -keystore "$out/keystore.p12" -storepass changeit -alias server -file "$out/server.cer" 2>/dev/null
keytool -importcert -noprompt -keystore "$out/truststore.p12" -storetype PKCS12 -storepass changeit \
  -alias server -file "$out/server.cer" 2>/dev/null
printf '127.0.0.1 %s\n' "${hosts[@]}" > "$out/hosts"
echo "server-cert.sh: certificate and hosts file for ${#hosts[@]} names in $out"
