package org.mule.extension.salesforce.internal.service.streaming;

import java.util.Set;

import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.client.BayeuxClient;
import org.mule.extension.salesforce.internal.service.streaming.subscription.SubscriptionImpl;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;

/**
 * Represents the general streaming client api used by all sources
 */
public interface StreamingClient {

  /**
   * Starts the async reconnect handler
   * @param forceResubscribe force resubscribe
   * @param sourceCallback callback of the source
   */
  void startAsyncReconnectHandler(final boolean forceResubscribe, SourceCallback sourceCallback);

  /**
   * Sets forceResubscribe
   * @param forceResubscribe
   **/
  void setForceResubscribe(boolean forceResubscribe);

  /**
   * @return forceResubscribe boolean
   */
  boolean isForceResubscribe();

  /**
   * Sets resubscribeBecauseOfInvalidReplayId
   * @param resubscribe ResubscribeBecauseOfInvalidReplayId
   */
  void setResubscribeBecauseOfInvalidReplayId(boolean resubscribe);

  /**
   * @return a set with active {@link SubscriptionImpl}
   */
  Set<SubscriptionImpl> getSubscriptions();

  /**
   * @return The salesforce client
   */
  BayeuxClient getClient();

  /**
   * @return The reconnect backoff
   */
  BackOff getReconnectBackOff();

  /**
   * Starts the client
   */
  void start(SourceCallback sourceCallback) throws ConnectionException;

  /**
   * Stops the client
   */
  void stop();

  /**
   * Subscribe to a channel
   * 
   * @param channelName name of the channel to subscribe
   * @param replayId position to start subscription
   * @param bayeuxListener listener
   */
  void subscribe(String channelName, long replayId, ClientSessionChannel.MessageListener bayeuxListener);

}
