package org.mule.extension.salesforce.internal.service.streaming.listeners;

import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;
import org.mule.extension.helpers.logger.ConnectorLogger;
import org.mule.extension.helpers.logger.ConnectorLoggerImpl;

/**
 * This listener is in charge of validating the connection
 * during the handshake process at config-connection level.
 */
public class ConnectionValidationHandshakeListener implements ClientSessionChannel.MessageListener {

  private static final ConnectorLogger logger = ConnectorLoggerImpl.newInstance(ConnectionValidationHandshakeListener.class);

  /**
   * Logs a warning when the handshake or connect message was not successful.
   */
  @Override
  public void onMessage(final ClientSessionChannel channel, final Message message) {
    // Only logs. Successful messages are ignored, and for failed ones this method neither throws
    // nor changes any connection state.
    if (!message.isSuccessful()) {
      logger.warn("validate the connection", "the message was not successful on either 'handshake' or 'connect' channel", 
      "Throwing an exception",
          () -> ConnectorLoggerImpl.quickMap("channel", channel, "message", message));
    }
  }

}
