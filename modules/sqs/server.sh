#!/usr/bin/env bash
# Starts ElasticMQ (SQS) on 127.0.0.1:${1:-9324} and s3proxy (S3, bucket large-payloads) on the next port, in the
# background (stop: kill $(cat modules/sqs/target/local-sqs.pid)).
set -e
cd "$(dirname "$0")"
port="${1:-9324}"
if (exec 3<>/dev/tcp/127.0.0.1/"$port") 2>/dev/null; then exit 0; fi
mvn -q -o test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test-classpath.txt >/dev/null \
  || mvn -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test-classpath.txt >/dev/null
nohup java -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" org.mule.extension.sqs.LocalSqs "$port" \
  > target/elasticmq.log 2>&1 &
echo $! > target/local-sqs.pid
for i in $(seq 1 60); do grep -q listening target/elasticmq.log 2>/dev/null && exit 0; sleep 1; done
echo "ElasticMQ did not start, see modules/sqs/target/elasticmq.log" >&2; exit 1
