package org.mule.extension.salesforce.internal.service.streaming.replayidtracking;

import java.util.Optional;

/**
 * Provides methods to set existing ReplayId (Replay ID is used when the subscription is initiated to specify what message to
 * start with - a new message sent after the subscription was initiated, or older messages.)
 *
 */
public interface ReplayTracker {

  /**
   * Set the replay given {@code replayId} for the specified {@code topicName}, only if there is not already a value for the given
   * {@code topicName}.
   * 
   * @param topicName the topic name
   * @param replayId the replay ID
   */
  void setStartReplayId(String topicName, long replayId);

  /**
   * Overrides the replay value for the specified {@code topicName}.
   * 
   * @param topicName the topic name
   * @param replayId the replay ID
   */
  void setReplayIdWithOverwrite(String topicName, long replayId);

  /**
   * Retrieves the replayId for the give {@code topicName}.
   * 
   * @param topicName the topic name
   * @return an {@link Optional} with the replayId in it if the replay ID exist for the specified topic name.
   */
  Optional<Long> getReplayId(String topicName);
}
