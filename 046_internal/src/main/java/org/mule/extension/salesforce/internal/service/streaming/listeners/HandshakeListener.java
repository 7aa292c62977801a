/*
 * Subscribes the streaming client as soon as a successful handshake reply arrives. Unsuccessful
 * handshakes are only logged at debug level, with their advice and client ID, and no restart or
 * retry is started from here.
 */
package org.mule.extension.salesforce.internal.service.streaming.listeners;

import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;
import org.mule.extension.helpers.logger.ConnectorLogger;
import org.mule.extension.helpers.logger.ConnectorLoggerImpl;
import org.mule.extension.salesforce.internal.service.streaming.StreamingClient;

/**
 * Listens to a successful handshake and subscribes to the desired topic.
 */
public class HandshakeListener implements ClientSessionChannel.MessageListener {
  private final ConnectorLogger logger = ConnectorLoggerImpl.newInstance(HandshakeListener.class);
  private final StreamingClient streamingClient;

  public HandshakeListener(final StreamingClient streamingClient) {
    this.streamingClient = streamingClient;
  }

  /**
   * This method is trigered on successful messages and on unsuccessful messages, but
   * our library handles the unsuccessful messages.
   */
  @Override
  public void onMessage(final ClientSessionChannel clientSessionChannel, final Message message) {
    if (message.isSuccessful()) {
      logger.debug("Handshake successful, subscribing",
                   () -> ConnectorLoggerImpl
                       .quickMap("instance", streamingClient.getClient().getURL(), "channel", clientSessionChannel, "message",
                                 message));

      // The argument is null here, while SubscribeListener passes an explicit replay value when it
      // resubscribes after an invalid replay ID.
      streamingClient.subscribe(null);
    } else {
      // Only logged; no restart is requested, so recovery from a failed handshake depends on other
      // handling of the same message.
      logger.debug("Handshake was not successful",
                   () -> ConnectorLoggerImpl.quickMap(new Object[][] {
                     {"instance", streamingClient.getClient().getURL()},
                     {"advice", message.getAdvice()},
                     {"channel", message.getChannel()},
                     {"clientId", message.getClientId()},
                     {"fullMessage", message}
                   }));
    }
  }

}
