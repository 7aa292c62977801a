#!/usr/bin/env bash
# Starts the Salesforce stand-in (stubs/salesforce-server) on http://127.0.0.1:${1:-8091} and https://127.0.0.1:${2:-443}
# (its certificate in modules/salesforce/target/salesforce-server.p12, which example-oauth.properties trusts) in the
# background (stop: kill $(cat modules/salesforce/target/salesforce-server.pid)).
set -e
cd "$(dirname "$0")/../.."
port="${1:-8091}"
mkdir -p modules/salesforce/target
exec 9>modules/salesforce/target/salesforce-server.lock
flock 9  # one start at a time: a second start waits for the first one's server, then finds it listening
if (exec 3<>/dev/tcp/127.0.0.1/"$port") 2>/dev/null; then exit 0; fi
mvn -q -o -f stubs/salesforce-server/pom.xml install -DskipTests >&2 || mvn -q -f stubs/salesforce-server/pom.xml install -DskipTests >&2
mvn -q -o -f stubs/salesforce-server/pom.xml dependency:build-classpath -Dmdep.outputFile=target/server-classpath.txt >/dev/null
nohup java -cp "stubs/salesforce-server/target/classes:$(cat stubs/salesforce-server/target/server-classpath.txt)" \
  sfserver.SalesforceServer "$port" "${2:-443}" modules/salesforce/target/salesforce-server.p12 > modules/salesforce/target/salesforce-server.log 2>&1 9>&- &
echo $! > modules/salesforce/target/salesforce-server.pid
for i in $(seq 1 30); do
  if grep -q listening modules/salesforce/target/salesforce-server.log 2>/dev/null; then
    # the jwt provider reads a relative key store name from the classpath
    mkdir -p modules/salesforce/target/classes && cp modules/salesforce/target/salesforce-server.p12 modules/salesforce/target/classes/
    exit 0
  fi
  sleep 1
done
echo "Salesforce stand-in did not start, see modules/salesforce/target/salesforce-server.log" >&2; exit 1
