#!/usr/bin/env bash
# Starts the Toxiproxy stand-in on 127.0.0.1:${1:-8474} in the background (built first if needed). Idempotent.
cd "$(dirname "$0")"
port="${1:-8474}"
ss -ltn | grep -q ":$port " && exit 0
[ -f target/classpath.txt ] || { mvn -q -o install -DskipTests >&2 && mvn -q -o dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >/dev/null; }
nohup java -cp "target/classes:$(cat target/classpath.txt)" toxiproxy.server.ToxiproxyServer "$port" >target/server.log 2>&1 &
for _ in $(seq 50); do ss -ltn | grep -q ":$port " && exit 0; sleep 0.1; done
echo "toxiproxy stand-in did not start: see stubs/toxiproxy-server/target/server.log" >&2; exit 1
