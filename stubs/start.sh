#!/bin/bash
# Starts the stand-ins (MQTT broker :1883, stand-in piano, HTTPS hosts :443) as one process.
# Usage: stubs/start.sh [--admin <userId>] [--mac <MAC>] [--random <8 hex>] [--port <https port>]
set -e
cd "$(dirname "$0")/.."
bash stubs/make-keystore.sh target/stubs-tls
mvn -q -o test-compile || mvn -q test-compile
mvn -q -o dependency:build-classpath -Dmdep.outputFile=target/stubs-classpath.txt -Dmdep.includeScope=test
exec java -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=target/stubs-tls/truststore.jks \
  -Djavax.net.ssl.trustStorePassword=changeit -Dstubs.tls.dir=target/stubs-tls \
  -cp "target/test-classes:target/classes:$(cat target/stubs-classpath.txt)" stubs.StandInsKt "$@"
