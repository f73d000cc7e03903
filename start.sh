#!/bin/bash
# Starts the stand-ins as processes, then the app in Robolectric from its launcher (AppLauncher), which
# writes a PNG of each screen it opens into target/screens/. Stops the stand-ins at the end.
set -e
cd "$(dirname "$0")"
mkdir -p target
bash stubs/start.sh "$@" > target/standins.log 2>&1 &
standins=$!
trap 'kill $standins 2>/dev/null || true' EXIT   # stubs/start.sh execs the stand-ins' JVM, so this is its process id
until grep -q "running" target/standins.log 2>/dev/null; do kill -0 $standins || { cat target/standins.log; exit 1; }; sleep 1; done
mvn -q -ntp test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false
ls target/screens/
