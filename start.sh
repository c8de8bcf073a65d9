#!/usr/bin/env bash
# Starts the app: the stand-in servers from stubs/ on this machine, then MainActivity in Robolectric
# (the app's host here), which saves a picture of the first screen and prints its path.
set -euo pipefail
cd "$(dirname "$0")"
free_port() { python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1",0)); print(s.getsockname()[1])'; }
session_port=$(free_port); configurator_port=$(free_port)
python3 stubs/thesession/server.py --port "$session_port" & session_pid=$!
python3 stubs/configurator/server.py --port "$configurator_port" & configurator_pid=$!
trap 'kill $session_pid $configurator_pid 2>/dev/null || true' EXIT
rm -f target/app-start.png
mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
  -Dcrossharp.thesession.url="http://127.0.0.1:$session_port" \
  -Dcrossharp.configurator.url="http://127.0.0.1:$configurator_port" \
  -Dcrossharp.screenshot="$PWD/target/app-start.png" | grep -E 'Screen saved|ERROR' || true
test -f target/app-start.png
