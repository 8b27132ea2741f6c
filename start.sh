#!/bin/bash
# The start: runs the gateway stand-in, then the app's launcher activity under Robolectric (the
# host, stubs/host/Start.java), saves a screenshot of the screen that comes up to target/start.png,
# and stops both.
set -euo pipefail
cd "$(dirname "$0")"
python3 stubs/gateway/gateway.py --port 8765 &
GATEWAY=$!
trap 'kill $GATEWAY' EXIT
mvn -q -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
