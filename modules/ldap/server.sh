#!/usr/bin/env bash
# Starts the tests' directory server (UnboundID in-memory, base DIT of src/test/resources/base.ldif) on 127.0.0.1:
# 10389 for plain LDAP and StartTLS, 10636 for ldaps. Runs in the foreground: start it with `bash modules/ldap/server.sh &`.
set -e
cd "$(dirname "$0")/../.."
mvn -q -o -pl modules/ldap -am install -DskipTests >&2 || mvn -q -pl modules/ldap -am install -DskipTests >&2
mvn -q -o -pl modules/ldap dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt >/dev/null
exec java -cp "modules/ldap/target/test-classes:$(cat modules/ldap/target/test-classpath.txt)" org.mule.extension.ldap.LdapServer "$@"
