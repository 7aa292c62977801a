/*
 * Represents one CometD channel subscription of a streaming client. Building an instance adds it
 * to the client's subscription collection. subscribe() then looks up the channel by topic on the
 * client's underlying client and attaches the consumer, handing the topic and the shared replay
 * map to a SubscribeListener. The replay map is keyed by topic without its filter, and the id
 * stored there only feeds log and toString output in this class.
 */
package org.mule.extension.salesforce.internal.service.streaming.subscription;

import java.util.concurrent.ConcurrentMap;

import org.cometd.bayeux.client.ClientSessionChannel;
import org.mule.extension.salesforce.api.stream.ReplayOption;
import org.mule.extension.salesforce.internal.logger.ConnectorLogger;
import org.mule.extension.salesforce.internal.logger.ConnectorLoggerImpl;
import org.mule.extension.salesforce.internal.service.streaming.StreamingClient;
import org.mule.extension.salesforce.internal.service.streaming.StreamingClientImpl;
import org.mule.extension.salesforce.internal.service.streaming.listeners.SubscribeListener;

public class SubscriptionImpl {

  private final ConnectorLogger connectorLogger = ConnectorLoggerImpl.newInstance(SubscriptionImpl.class);

  private final StreamingClient streamingClient;
  private final String topic;
  private final ClientSessionChannel.MessageListener consumer;
  private final ConcurrentMap<String, Long> replay;

  public SubscriptionImpl(StreamingClient streamingClient, String topic, ClientSessionChannel.MessageListener consumer,
                          ConcurrentMap<String, Long> replay) {
    this.topic = topic;
    this.consumer = consumer;
    this.streamingClient = streamingClient;
    this.replay = replay;

    // Registration happens in the constructor, so an instance joins the client's collection even
    // if subscribe() is never called.
    this.streamingClient.getSubscriptions().add(this);
  }

  private long getReplayFrom() {
    Long value;
    // Falls back to ReplayOption.ALL parsed as a long when the map has no entry for the
    // filter-stripped topic.
    return ((value = replay.get(StreamingClientImpl.removeFilterFromTopicName(topic))) != null) ? value
        : Long.parseLong(ReplayOption.ALL.getValue());
  }

  private String getTopic() {
    return topic;
  }

  @Override
  public String toString() {
    return String.format("Subscription [%s:%s]", getTopic(), getReplayFrom());
  }

  public void subscribe() {
    connectorLogger.debug(String.format("Subscribing to: %s from replyId: %s", getTopic(), getReplayFrom()));
    ClientSessionChannel channel = streamingClient.getClient().getChannel(topic);
    channel.subscribe(consumer, new SubscribeListener(streamingClient, topic, replay));
  }
}
