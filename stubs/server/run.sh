#!/usr/bin/env bash
# Runs a command with the stand-in web service (SoapServer.java) up on 127.0.0.1:80 and :443, then
# stops it. Binding those ports needs root. Its log goes to target/server.log, mails to target/outbox.
set -u
cd "$(dirname "$0")/../.."
mkdir -p target
java stubs/server/SoapServer.java stubs target/outbox > target/server.log 2>&1 &
server=$!
for i in $(seq 150); do
    grep -q "stand-in web service on" target/server.log && break
    kill -0 $server 2>/dev/null || { cat target/server.log; exit 1; }
    sleep 0.2
done
"$@"
rc=$?
kill $server
exit $rc
