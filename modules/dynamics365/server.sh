#!/usr/bin/env bash
# Starts the Dynamics 365 stand-in (stubs/dynamics-server) on 127.0.0.1:8090 (or the port given).
# Runs in the foreground: start it with `bash modules/dynamics365/server.sh &`.
set -e
cd "$(dirname "$0")/../.."
mvn -q -o -pl stubs/dynamics-server -am install -DskipTests >&2 || mvn -q -pl stubs/dynamics-server -am install -DskipTests >&2
mvn -q -o -pl stubs/dynamics-server dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >/dev/null
exec java -cp "stubs/dynamics-server/target/classes:$(cat stubs/dynamics-server/target/classpath.txt)" dynamics.server.DynamicsServer "$@"
