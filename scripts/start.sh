#!/usr/bin/env bash
# The start: launches the real MainActivity under Robolectric against the stand-in gateway
# (stubs/gateway, started in the same run on 127.0.0.1) and writes a PNG of the screen it shows.
#   scripts/start.sh          signed out: the sign-in screen
#   scripts/start.sh ada      signs up "ada" on the gateway first: the feed inside the shell
set -euo pipefail
cd "$(dirname "$0")/.."
png=$(pwd)/target/start.png
rm -f "$png"
mvn -B -q test -Dtest=Start -Dstart.user="${1:-}" -Dstart.png="$png" -Dsurefire.failIfNoSpecifiedTests=false
echo "Screen written to $png"
