#!/usr/bin/env bash
# Makes the stand-in server's TLS key (server.p12) and a client truststore (truststore.p12) in <workDir>.
set -e
work="${1:?usage: certs.sh <workDir>}"
if [ -f "$work/truststore.p12" ]; then exit 0; fi
mkdir -p "$work"
rm -f "$work/server.p12" "$work/server.crt" "$work/truststore.p12.tmp"
hosts="api.app.example api.app-config.example api.appserver.example api.report-service.example api.voice-service.example question-audio.example api.quizapp.example"
san="dns:localhost"
for h in $hosts; do san="$san,dns:$h"; done
san="$san,ip:127.0.0.1"
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
  -storetype PKCS12 -keystore "$work/server.p12" -storepass changeit \
  -dname "CN=localhost" -ext "SAN=$san"
keytool -exportcert -rfc -alias server -keystore "$work/server.p12" -storepass changeit \
  -file "$work/server.crt"
keytool -importcert -noprompt -alias server -file "$work/server.crt" \
  -storetype PKCS12 -keystore "$work/truststore.p12.tmp" -storepass changeit
mv "$work/truststore.p12.tmp" "$work/truststore.p12"
