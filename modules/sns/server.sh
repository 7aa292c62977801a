#!/usr/bin/env bash
# Starts the SNS stand-in (stubs/sns-server) on https://127.0.0.1:${1:-9911} in the background, with the topic
# test-topic that the connection's validation looks up (stop: kill $(cat modules/sns/target/sns-server.pid)).
set -e
cd "$(dirname "$0")/../.."
port="${1:-9911}"
if (exec 3<>/dev/tcp/127.0.0.1/"$port") 2>/dev/null; then exit 0; fi
mvn -q -o -f stubs/sns-server/pom.xml install -DskipTests >&2 || mvn -q -f stubs/sns-server/pom.xml install -DskipTests >&2
mkdir -p modules/sns/target
nohup java -cp stubs/sns-server/target/classes local.sns.SnsServer "$port" 100 test-topic > modules/sns/target/sns-server.log 2>&1 &
echo $! > modules/sns/target/sns-server.pid
for i in $(seq 1 30); do grep -q listening modules/sns/target/sns-server.log 2>/dev/null && exit 0; sleep 1; done
echo "SNS stand-in did not start, see modules/sns/target/sns-server.log" >&2; exit 1
