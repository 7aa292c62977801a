/*
 * Handles the replies to a subscribe request for one topic. A successful reply is only logged. A
 * failure whose text asks for a valid ID resets that subscription's entry in the shared replay map
 * to the ALL option, sets the streaming client's invalid-replay-id flag and starts an asynchronous
 * reconnect. Any other failure is logged and thrown as a ModuleException of type SOURCE.
 */
package org.mule.extension.salesforce.internal.service.streaming.listeners;

import static org.mule.extension.salesforce.internal.logger.ConnectorLoggerImpl.newInstance;
import static org.mule.extension.salesforce.internal.logger.ConnectorLoggerImpl.quickMap;

import java.util.concurrent.ConcurrentMap;

import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSession;
import org.mule.extension.salesforce.api.stream.ReplayOption;
import org.mule.extension.salesforce.internal.error.SalesforceErrorType;
import org.mule.extension.salesforce.internal.logger.ConnectorLogger;
import org.mule.extension.salesforce.internal.service.streaming.StreamingClient;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * A listener of subscribe {@link Message}s received by a BayeuxClient.
 * <p>
 * This implementation reacts by performing the following actions:
 * <ul>
 * <li>Logs a successful message if the Subscribe was successful</li>
 * <li>If message contains an invalid replay id error, sets the replay id of the topic to ALL and reconnects in order to
 * resubscribe</li>
 * <li>Throws a {@link ModuleException} otherwise</li>
 * </ul>
 * </p>
 */
public class SubscribeListener implements ClientSession.MessageListener {

  private final ConnectorLogger logger = newInstance(SubscribeListener.class);
  private static final String ERROR = "error";
  private static final String FAILURE = "failure";

  private static final String CHANNEL = "channel";
  private final StreamingClient streamingClient;
  private final String topic;
  /**
   * Shared with the caller, so the reset written here is seen by whoever reads this map later.
   */
  private final ConcurrentMap<String, Long> replay;

  public SubscribeListener(StreamingClient streamingClient, String topic, ConcurrentMap<String, Long> replay) {
    this.streamingClient = streamingClient;
    this.topic = topic;
    this.replay = replay;
  }

  @Override
  public void onMessage(Message message) {
    if (message.isSuccessful()) {
      logger.debug("Successfully subscribed", () -> quickMap(new Object[][] {{"instance", streamingClient.getClient().getURL()},
          {"topic", topic},
          {CHANNEL, message.getChannel()},
          {"messsage", message}}));
    } else {
      Object error = message.get(ERROR);
      // Falls back to the failure field when the reply carries no error field.
      error = error == null ? message.get(FAILURE) : error;
      // Effectively final copy that the logging lambdas can capture, since error is reassigned
      // above.
      Object finalError = error;
      logger.debug("Subscribe has failed", () -> quickMap(new Object[][] {{"instance", streamingClient.getClient().getURL()},
          {"advice", message.getAdvice()},
          {"clientId", message.getClientId()},
          {ERROR, finalError},
          {"fullMessage", message}}));

      // Only a String error is matched, so an error of any other type takes the exception branch.
      if (error instanceof String && ((String) error).contains("Please provide a valid ID")) {
        logger.info("The provided replayId is invalid", "Will resubscribe with replay option ALL",
                    () -> quickMap("message", message, ERROR, finalError));
        // The replay key comes from the reply's subscription field, not from the topic this
        // listener was built with.
        String topicName = (String) message.get("subscription");
        // Long.parseLong throws NumberFormatException unless the ALL option's value is numeric.
        replay.put(topicName, Long.parseLong(ReplayOption.ALL.getValue()));
        streamingClient.setResubscribeBecauseOfInvalidReplayId(true);
        streamingClient.startAsyncReconnectHandler(false, null);
      } else {
        ModuleException e =
            new ModuleException(error != null ? error.toString() : (String) message.get(ERROR), SalesforceErrorType.SOURCE);
        logger.error("trying to subscribe ", e);
        throw e;
      }

    }
  }

  public StreamingClient getStreamingClient() {
    return streamingClient;
  }

  public String getTopic() {
    return topic;
  }

  public ConcurrentMap<String, Long> getReplay() {
    return replay;
  }
}
