#!/bin/sh
# Stand-in for the app's backend: makes its TLS key target/backend.jks and the trust store target/backend-trust.jks (password changeit) for every name in stubs/hosts, if missing or older than stubs/hosts.
# The trust store's certificate is stored unencrypted, so -Djavax.net.ssl.trustStore=target/backend-trust.jks alone is enough.
set -e
cd "$(dirname "$0")/../.."
[ target/backend.jks -nt stubs/hosts ] && [ target/backend-trust.jks -nt stubs/hosts ] && exit 0
mkdir -p target
rm -f target/backend.jks target/backend-trust.jks target/backend.cer
san=$(awk '!/^#/ && NF > 1 { printf "%sdns:%s", sep, $2; sep = "," }' stubs/hosts)
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=backend stand-in" -ext "SAN=$san" \
  -keystore target/backend.jks -storepass changeit -keypass changeit
keytool -exportcert -alias backend -keystore target/backend.jks -storepass changeit -file target/backend.cer
keytool -J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE -J-Dkeystore.pkcs12.macAlgorithm=NONE -importcert -noprompt -alias backend \
  -file target/backend.cer -keystore target/backend-trust.jks -storepass changeit
rm target/backend.cer
