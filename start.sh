#!/usr/bin/env bash
# Starts the stand-in server and the app under Robolectric (see README). Optional arguments: a setup code,
# then badges to capture and save, separated by ';'.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile
java -cp target/classes stubserver.StubServer 8080 &
server=$!
trap 'kill $server' EXIT
sleep 1
mvn -B -q surefire:test -Dtest=StartApp -Dserver=localhost:8080 -Dcode="${1:-}" -Dbadges="${2:-}"
