#!/usr/bin/env bash
# Starts a RabbitMQ broker (Debian rabbitmq-server) on 127.0.0.1:5672 unless one answers already; guest/guest.
export RABBITMQ_NODE_IP_ADDRESS=127.0.0.1 ERL_EPMD_ADDRESS=127.0.0.1 RABBITMQ_NODENAME=rabbit@localhost
export RABBITMQ_SERVER_ADDITIONAL_ERL_ARGS="-kernel inet_dist_use_interface {127,0,0,1}"
ss -ltn | grep -q ':5672 ' && exit 0
if ! rabbitmqctl -q status >/dev/null 2>&1; then
  rabbitmq-server -detached >/dev/null 2>&1
  rabbitmqctl -q wait --timeout 120 /var/lib/rabbitmq/mnesia/rabbit@localhost.pid >/dev/null 2>&1 \
    || timeout 120 bash -c 'until rabbitmqctl -q status >/dev/null 2>&1; do sleep 2; done'
fi
