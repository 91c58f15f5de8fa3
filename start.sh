#!/usr/bin/env bash
# Starts the stand-in server and the app under Robolectric (see README). Optional arguments: a setup code,
# then name=value options for the start (lookup=<last name>, menu=<menu item title>, badges=<badges to capture and save, separated by ;>,
# sled=<badge the paired sled reads>, session=<session to choose before the badges are scanned>,
# inout=<IN|OUT:badge;...>, group=<badge another device of the booth captured first>).
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile
# the stand-in's sync websocket (on 8081) runs on Java-WebSocket
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/stubserver.classpath -DincludeArtifactIds=Java-WebSocket,slf4j-api
java -cp "target/classes:$(cat target/stubserver.classpath)" stubserver.StubServer 8080 &
server=$!
trap 'kill $server' EXIT
sleep 1
options=()
for option in "${@:2}"; do
    options+=("-D$option")
done
mvn -B -q surefire:test -Dtest=StartApp -Dserver=localhost:8080 -Dcode="${1:-}" "${options[@]}"
