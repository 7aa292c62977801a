/*
 * Handles the server's reply to a subscription request. On success it only logs and looks up the
 * client's channel for the subscribed topic. On failure the reason comes from the "error" field,
 * or from "failure" when "error" is absent, and is sorted by substring. An invalid replay ID leads
 * to a resubscription with the ALL replay option. An internal server error or any other reason
 * makes the session control restart the source, and the reason is added to the restart message.
 */
package org.mule.extension.salesforce.internal.service.streaming.listeners;

import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSession;
import org.mule.extension.helpers.logger.ConnectorLogger;
import org.mule.extension.helpers.logger.ConnectorLoggerImpl;
import org.mule.extension.salesforce.api.stream.ReplayOption;
import org.mule.extension.salesforce.internal.service.streaming.SessionControl;
import org.mule.extension.salesforce.internal.service.streaming.StreamingClient;

/**
 * Listens for successful / unsuccessful subscriptions.
 */
public class SubscribeListener implements ClientSession.MessageListener {

  private final ConnectorLogger logger = ConnectorLoggerImpl.newInstance(SubscribeListener.class);
  private static final String ERROR = "error";
  private static final String FAILURE = "failure";
  private static final String CHANNEL = "channel";
  /**
   * Restart requests go through this injected session control, while the other listeners use
   * streamingClient.getSessionControl().
   */
  private final SessionControl sessionControl;
  private final StreamingClient streamingClient;
  
  public SubscribeListener(final SessionControl sessionControl, final StreamingClient streamingClient) {
    this.sessionControl = sessionControl;
    this.streamingClient = streamingClient;
  }
  
  @Override
  public void onMessage(final Message message) {
    // On success the "subscription" field is assumed present, since it is logged and then turned
    // into a string to look up the channel.
    if (message.isSuccessful()) {
      logger.debug("Successfully subscribed",
                   () -> ConnectorLoggerImpl
                       .quickMap(new Object[][] {
                         {"instance", streamingClient.getClient().getURL()},
                         {"topic", message.get("subscription")},
                         {CHANNEL, message.getChannel()},
                         {"messsage", message}
                       }));

      // Get the client session channel of the subscribed topic
      streamingClient.getClient().getChannel(message.get("subscription").toString());
    } else {
      // Falls back to "failure" when "error" is null. The result may still be null, and then
      // neither string check matches and the generic branch restarts with "null" in its message.
      Object error = message.get(ERROR);
      error = error == null ? message.get(FAILURE) : error;
      // An effectively final copy, because the lambdas below cannot capture error, which is
      // reassigned above.
      Object finalError = error;
      
      // Report a fine log level and continue handling
      logger.debug("Subscribe has failed",
                   () -> ConnectorLoggerImpl.quickMap(new Object[][] {
                     {"instance", streamingClient.getClient().getURL()},
                     {"advice", message.getAdvice()},
                     {"clientId", message.getClientId()},
                     {ERROR, finalError},
                     {"fullMessage", message}
                   }));

      // Check for invalid replayId
      if (error instanceof String && ((String) error).contains("Please provide a valid ID")) {
        logger.info("The provided replayId is invalid", "Will resubscribe with replay option ALL",
                    () -> ConnectorLoggerImpl.quickMap("message", message, ERROR, finalError));
        // Instead of restarting, the same client resubscribes with the string value of
        // ReplayOption.ALL parsed to a long, so the replay position no longer depends on the
        // rejected ID.
        streamingClient.subscribe(Long.parseLong(ReplayOption.ALL.getValue()));
      } else if (error instanceof String && ((String) error).contains("Internal server error")) {
        logger.warn("subscribe to the specified channel", "an internal server error has been returned by the Salesforce server",
                    "Reconnecting", () -> ConnectorLoggerImpl.quickMap("message", message, ERROR, finalError));
        // false is passed as the first argument, as for every restart this listener requests.
        sessionControl.triggerSourceRestart(false,
                                            "An internal server error has occurred while subscribing. " + "Received error: "
                                                + error);
      } else {
        logger.warn("subscribe to the specified channel", "an unknown error has been returned by the Salesforce server",
                    "Reconnecting", () -> ConnectorLoggerImpl.quickMap("message", message, ERROR, finalError));
        // Any reason that is not a String, including null, lands here, since both checks above
        // need a String.
        sessionControl.triggerSourceRestart(false,
                                            "An unknown error has occurred while subscribing. Received error: " + error);
      }
    }
  }

}
