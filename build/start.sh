#!/usr/bin/env bash
# The start (README, "Start"): builds with the start profile, then runs the launcher under Robolectric in a JVM of its
# own, so it reads commands from this terminal and resolves host names only from build/hosts. Paths given to the
# commands (shot FILE.png) are relative to the project folder.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B -Pstart test-compile </dev/null
export PATH="$PWD/stubs/device:$PATH" # the panel's getprop (a stand-in) first on the path
exec java -Drobolectric.usePreinstrumentedJars=false -Dssdp.group=localhost -Djdk.net.hosts.file=target/hosts \
  -Djavax.net.ssl.trustStore=stubs/certs/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit \
  -cp "target/test-classes:target/classes:$(cat target/start.classpath):target/start-lib/*" \
  org.junit.runner.JUnitCore com.ralrevik.android.wink.start.PanelStart \
  2> >(grep --line-buffered -v '^Intent = .*; Matching wrappers: ' >&2) # Robolectric's note on every broadcast
