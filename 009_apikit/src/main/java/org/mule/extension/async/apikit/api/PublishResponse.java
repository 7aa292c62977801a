package org.mule.extension.async.apikit.api;

import java.util.Map;

/**
 * What the broker reported for a published message, by name: for Kafka its topic, partition and offset, for Anypoint
 * MQ its message id, and so on.
 */
public class PublishResponse {

  private final Map<String, Object> metadata;

  public PublishResponse(Map<String, Object> metadata) {
    this.metadata = metadata;
  }

  public Map<String, Object> getMetadata() {
    return metadata;
  }

  @Override
  public String toString() {
    return "PublishResponse" + metadata;
  }
}
