#!/bin/sh
# Start command: builds the app, then runs it on the device stand-in (Robolectric) with the backend stand-in.
# Actions come one a line from standard input (see README); each screen is printed and saved to target/screens.
set -e
cd "$(dirname "$0")/../.."
B=${BUILD_DIR:-$PWD/target}
mvn -B -q -DbuildDir="$B" test-compile dependency:build-classpath -Dmdep.outputFile="$B/test-cp.txt" >&2
exec java -Ddevice.screens="$B/screens" -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=stubs/hosts -Djava.security.properties=stubs/dns.security \
  -Djavax.net.ssl.trustStore=target/backend-trust.jks -Dbackend.keystore=target/backend.jks \
  -Dbackend.seed=stubs/backend/seed.json -cp "$B/test-classes:$B/classes:$(cat "$B/test-cp.txt")" \
  org.junit.runner.JUnitCore 'device.Device$Start'
