#!/usr/bin/env bash
# DynamoDB for the dynamodb module: npm dynalite on 127.0.0.1:4567 (tables change state at once).
# With --stand-in, also the DynamoDB Streams stand-in (stubs/dynamodb-streams-server) on https://127.0.0.1:8001,
# in front of dynalite, which is where modules/dynamodb/example.properties points the SDK.
# Idempotent and quiet: installs and starts only what is missing.
set -u
cd "$(dirname "$0")/../.."
home="${DYNALITE_HOME:-$HOME/.cache/dynalite}"
up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_up() { for _ in $(seq 1 50); do up "$1" && return 0; sleep 0.2; done; echo "nothing listens on 127.0.0.1:$1" >&2; return 1; }
command -v npm >/dev/null || { apt-get update -qq >/dev/null 2>&1; apt-get install -y -qq nodejs npm >/dev/null 2>&1; }
if [ ! -x "$home/node_modules/.bin/dynalite" ]; then
  mkdir -p "$home" && npm install --prefix "$home" --no-audit --no-fund --silent dynalite@4.0.0 >/dev/null 2>&1
fi
if ! up 4567; then
  nohup "$home/node_modules/.bin/dynalite" --host 127.0.0.1 --port 4567 \
    --createTableMs 0 --deleteTableMs 0 --updateTableMs 0 >/dev/null 2>&1 &
  wait_up 4567 || exit 1
fi
if [ "${1:-}" = "--stand-in" ] && ! up 8001; then
  server=stubs/dynamodb-streams-server
  mvn -q -o -pl "$server" -am install -DskipTests >/dev/null 2>&1 || mvn -q -pl "$server" -am install -DskipTests >/dev/null
  mvn -q -o -pl "$server" dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >/dev/null 2>&1
  nohup java -cp "$server/target/classes:$(cat "$server/target/classpath.txt")" local.dynamodb.StreamsServer 8001 \
    http://127.0.0.1:4567 >/dev/null 2>&1 &
  wait_up 8001 || exit 1
fi
exit 0
