package com.garletia.connectors.kafka.api.operation;

/** Stand-in for the Kafka connector's metadata of a published record. */
public class KafkaMessageMetadata {

  private final String topic;
  private final int partition;
  private final long offset;
  private final long timestamp;
  private final int serializedKeySize;
  private final int serializedValueSize;

  public KafkaMessageMetadata(String topic, int partition, long offset, long timestamp, int serializedKeySize,
                              int serializedValueSize) {
    this.topic = topic;
    this.partition = partition;
    this.offset = offset;
    this.timestamp = timestamp;
    this.serializedKeySize = serializedKeySize;
    this.serializedValueSize = serializedValueSize;
  }

  public String getTopic() {
    return topic;
  }

  public int getPartition() {
    return partition;
  }

  public long getOffset() {
    return offset;
  }

  /** Milliseconds since the epoch. */
  public long getTimestamp() {
    return timestamp;
  }

  /** -1 for a record without a key. */
  public int getSerializedKeySize() {
    return serializedKeySize;
  }

  public int getSerializedValueSize() {
    return serializedValueSize;
  }
}
