#!/usr/bin/env bash
# Starts the Redis servers the redis module's examples and tests use, all on 127.0.0.1 (idempotent):
#   6379 plain server, 6380 with password "secret", 26379 sentinel watching 6379 as "mymaster",
#   7000-7002 a three-node cluster.
set -u
dir=/tmp/redis-servers
mkdir -p "$dir"
up() { redis-cli -p "$1" ping >/dev/null 2>&1; }
wait_up() { for _ in $(seq 50); do up "$1" && return 0; sleep 0.1; done; echo "redis on $1 did not start" >&2; return 1; }
start() { # port, extra args...
  local port=$1; shift
  up "$port" && return 0
  mkdir -p "$dir/$port"
  redis-server --port "$port" --bind 127.0.0.1 --daemonize yes --dir "$dir/$port" --save '' --appendonly no \
    --logfile "$dir/$port.log" "$@" && wait_up "$port"
}
start 6379
if ! redis-cli -p 6380 -a secret --no-auth-warning ping >/dev/null 2>&1; then
  mkdir -p "$dir/6380"
  redis-server --port 6380 --bind 127.0.0.1 --daemonize yes --dir "$dir/6380" --save '' --appendonly no \
    --logfile "$dir/6380.log" --requirepass secret
  for _ in $(seq 50); do redis-cli -p 6380 -a secret --no-auth-warning ping >/dev/null 2>&1 && break; sleep 0.1; done
fi
if ! up 26379; then
  printf 'port 26379\nbind 127.0.0.1\ndaemonize yes\nlogfile %s/sentinel.log\ndir %s\nsentinel monitor mymaster 127.0.0.1 6379 1\n' \
    "$dir" "$dir" > "$dir/sentinel.conf"
  redis-server "$dir/sentinel.conf" --sentinel && wait_up 26379
fi
for port in 7000 7001 7002; do
  start "$port" --cluster-enabled yes --cluster-config-file "$dir/$port/nodes.conf"
done
cluster_ok() { for port in 7000 7001 7002; do redis-cli -p "$port" cluster info 2>/dev/null | grep -q cluster_state:ok || return 1; done; }
if ! cluster_ok; then
  # new nodes are joined into a cluster; nodes restarted from their nodes.conf meet again by themselves
  if redis-cli -p 7000 cluster info | grep -q cluster_known_nodes:1; then
    redis-cli --cluster create 127.0.0.1:7000 127.0.0.1:7001 127.0.0.1:7002 --cluster-replicas 0 --cluster-yes >/dev/null
  fi
  for _ in $(seq 100); do cluster_ok && break; sleep 0.1; done
fi
