#!/usr/bin/env bash
# Starts MobiiliTV: the TV server stand-in on 127.0.0.1:9200, then MicroEmulator with the MIDlet suite,
# in a phone window when DISPLAY is set, headless otherwise. Builds first if the build is missing.
set -euo pipefail
cd "$(dirname "$0")"
STUBS=stubs/target/mobiletv-stubs-1.0.0.jar
if [ ! -f target/MobiiliTV.jad ] || [ ! -f "$STUBS" ] || [ ! -f target/run.classpath ]; then
  mvn -q -DskipTests package
fi
# The stand-ins first: their media Manager must win over MicroEmulator's.
CP="$STUBS:$(cat target/run.classpath)"

java -cp "$STUBS" tvserver.TvServer 9200 stubs/tvserver.txt &
SERVER=$!
trap 'kill $SERVER 2>/dev/null || true' EXIT
for _ in $(seq 100); do
  if (exec 3<>/dev/tcp/127.0.0.1/9200) 2>/dev/null; then break; fi
  kill -0 $SERVER 2>/dev/null || { echo "run.sh: the TV server did not start" >&2; exit 1; }
  sleep 0.1
done

MAIN=org.microemu.app.Headless
if [ -n "${DISPLAY:-}" ]; then MAIN=org.microemu.app.Main; fi
# relaxed: classes a phone has beside the MIDP API (com.nokia.mid.ui) come from the class path.
# The window keeps the record stores (settings, icon cache) on disk between runs; Headless keeps them in memory.
java -Dmicroedition.profiles=MIDP-2.0 -Dmicroedition.media.version=1.1 -cp "$CP" $MAIN --appclassloader relaxed \
  "file://$PWD/target/MobiiliTV.jad"
