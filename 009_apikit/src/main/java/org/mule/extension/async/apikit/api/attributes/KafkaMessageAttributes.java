/*
 * Carries the metadata of one received record: partition, offset, key, string headers, creation
 * and log-append timestamps, and leader epoch, on top of the channel, server and protocol fields
 * of the base class. Every value is fixed by the constructor and read through getters.
 */
package org.mule.extension.async.apikit.api.attributes;

import java.time.ZonedDateTime;
import java.util.Map;

public class KafkaMessageAttributes extends AsyncMessageAttributes {

  private int partition;

  private Map<String, String> headers;

  private String key;

  private long offset;

  private ZonedDateTime creationTimestamp;

  private ZonedDateTime logAppendTimestamp;

  /**
   * Boxed, so it can hold null, while the primitive partition and offset fall back to 0; unboxing
   * a null value from getLeaderEpoch into an int throws NullPointerException.
   */
  private Integer leaderEpoch;

  public KafkaMessageAttributes() {
    super();
  }

  public KafkaMessageAttributes(String channelName, Map<String, String> channelParameters, String serverName, String protocol,
                                int partition, Map<String, String> headers, String key,
                                long offset, ZonedDateTime creationTimestamp, ZonedDateTime logAppendTimestamp,
                                Integer leaderEpoch) {
    super(channelName, channelParameters, serverName, protocol);
    this.partition = partition;
    this.headers = headers;
    this.key = key;
    this.offset = offset;
    this.creationTimestamp = creationTimestamp;
    this.logAppendTimestamp = logAppendTimestamp;
    this.leaderEpoch = leaderEpoch;
  }

  public int getPartition() {
    return partition;
  }

  public Map<String, String> getHeaders() {
    return headers;
  }

  public String getKey() {
    return key;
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
