package com.garletia.connectors.kafka.api;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.ZonedDateTime;
import java.util.Map;

/** Stand-in for the Kafka connector's attributes of a consumed record. */
public class KafkaRecordAttributes {

  private final String topic;
  private final int partition;
  private final Map<String, byte[]> headers;
  private final byte[] key;
  private final long offset;
  private final ZonedDateTime creationTimestamp;
  private final ZonedDateTime logAppendTimestamp;
  private final Integer leaderEpoch;

  public KafkaRecordAttributes(String topic, int partition, Map<String, byte[]> headers, byte[] key, long offset,
                               ZonedDateTime creationTimestamp, ZonedDateTime logAppendTimestamp, Integer leaderEpoch) {
    this.topic = topic;
    this.partition = partition;
    this.headers = headers;
    this.key = key;
    this.offset = offset;
    this.creationTimestamp = creationTimestamp;
    this.logAppendTimestamp = logAppendTimestamp;
    this.leaderEpoch = leaderEpoch;
  }

  public String getTopic() {
    return topic;
  }

  public int getPartition() {
    return partition;
  }

  public Map<String, byte[]> getHeaders() {
    return headers;
  }

  /** The record's key, or null for a record without one. */
  public InputStream getKey() {
    return key == null ? null : new ByteArrayInputStream(key);
  }

  public long getOffset() {
    return offset;
  }

  public ZonedDateTime getCreationTimestamp() {
    return creationTimestamp;
  }

  public ZonedDateTime getLogAppendTimestamp() {
    return logAppendTimestamp;
  }

  public Integer getLeaderEpoch() {
    return leaderEpoch;
  }
}
