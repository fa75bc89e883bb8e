#!/usr/bin/env bash
# The start command: runs the panel and provider stand-ins on 127.0.0.1, then opens MainActivity
# under Robolectric with its panel setting pointed at the stand-in and prints what the screen shows.
set -euo pipefail
cd "$(dirname "$0")/.."
python3 stubs/panel.py 8081 & panel=$!
python3 stubs/provider.py 8082 & provider=$!
trap 'kill $panel $provider' EXIT
sleep 1
mvn -B -q test -Pstart -Dkarma.panel=http://127.0.0.1:8081
