#!/usr/bin/env bash
# Starts the stand-in server and the app under Robolectric (see README). Optional arguments: a setup code,
# then name=value options for the start (lookup=<last name>, menu=<menu item title>, badges=<badges to capture and save, separated by ;>,
# sled=<badge the paired sled reads>, session=<session to choose before the badges are scanned>).
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile
java -cp target/classes stubserver.StubServer 8080 &
server=$!
trap 'kill $server' EXIT
sleep 1
options=()
for option in "${@:2}"; do
    options+=("-D$option")
done
mvn -B -q surefire:test -Dtest=StartApp -Dserver=localhost:8080 -Dcode="${1:-}" "${options[@]}"
