#!/bin/sh
# Start command: builds the app, then runs it on the device stand-in (Robolectric) with the backend stand-in.
# Actions come one a line from standard input (see README); each screen is printed and saved to target/screens.
set -e
cd "$(dirname "$0")/../.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test-cp.txt >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=stubs/hosts \
  -Djavax.net.ssl.trustStore=target/backend-trust.jks -Dbackend.keystore=target/backend.jks \
  -Dbackend.seed=stubs/backend/seed.json -cp "target/test-classes:target/classes:$(cat target/test-cp.txt)" \
  org.junit.runner.JUnitCore 'device.Device$Start'
