#!/usr/bin/env bash
# Starts the Vault stand-in on 127.0.0.1:${1:-8099} in the background (built first if needed), user admin@vault.local /
# secret. Idempotent.
cd "$(dirname "$0")"
port="${1:-8099}"
ss -ltn | grep -q ":$port " && exit 0
[ -f target/classpath.txt ] || { mvn -q -o install -DskipTests >&2 && mvn -q -o dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >/dev/null; }
nohup java -cp "target/classes:$(cat target/classpath.txt)" vault.server.VaultServer "$port" >target/server.log 2>&1 &
for _ in $(seq 50); do ss -ltn | grep -q ":$port " && exit 0; sleep 0.1; done
echo "vault stand-in did not start: see stubs/veeva-vault-server/target/server.log" >&2; exit 1
