#!/usr/bin/env bash
# The stand-in RDS server (stubs/rds-server) on https://127.0.0.1:8002, where modules/rds/example.properties points
# the SDK. Idempotent and quiet: builds and starts it only when nothing listens there. (The tests start their own.)
set -u
cd "$(dirname "$0")/../.."
up() { (exec 3<>/dev/tcp/127.0.0.1/8002) 2>/dev/null; }
up && exit 0
server=stubs/rds-server
mvn -q -o -pl "$server" -am install -DskipTests >/dev/null 2>&1 || mvn -q -pl "$server" -am install -DskipTests >/dev/null
nohup java -cp "$server/target/classes" local.rds.RdsServer 8002 >/dev/null 2>&1 &
for _ in $(seq 1 50); do up && exit 0; sleep 0.2; done
echo "nothing listens on 127.0.0.1:8002" >&2
exit 1
