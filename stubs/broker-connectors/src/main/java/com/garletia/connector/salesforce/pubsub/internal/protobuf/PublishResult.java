package com.garletia.connector.salesforce.pubsub.internal.protobuf;

import java.util.List;

/** Stand-in for the Salesforce Pub/Sub connector's result of a publish: the topic and the replay ids of the events. */
public class PublishResult {

  private final String topicName;
  private final List<String> replayIds;

  public PublishResult(String topicName, List<String> replayIds) {
    this.topicName = topicName;
    this.replayIds = replayIds;
  }

  public String getTopicName() {
    return topicName;
  }

  public List<String> getReplayIds() {
    return replayIds;
  }
}
