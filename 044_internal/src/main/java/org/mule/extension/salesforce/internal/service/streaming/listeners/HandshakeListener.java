package org.mule.extension.salesforce.internal.service.streaming.listeners;

import static org.mule.extension.salesforce.internal.logger.ConnectorLoggerImpl.newInstance;
import static org.mule.extension.salesforce.internal.logger.ConnectorLoggerImpl.quickMap;

import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;
import org.mule.extension.salesforce.internal.logger.ConnectorLogger;
import org.mule.extension.salesforce.internal.service.streaming.StreamingClient;
import org.mule.extension.salesforce.internal.service.streaming.subscription.SubscriptionImpl;

/**
 * A listener of handshake {@link Message}s received by a BayeuxClient.
 * <p>
 * An instance of this class is set as a {@link ClientSessionChannel.MessageListener} for the handshake {@link Message}s.
 * On a successful handshake, this implementation reacts by performing the following actions:
 * <ul>
 * <li>Resetting the <b>reconnect</b> backoff time to it's original value</li>
 * <li>Subscribing again to every subscription of the streaming client</li>
 * <li>Clearing the forced resubscription flag</li>
 * </ul>
 * An unsuccessful handshake is only logged.
 * </p>
 */
public class HandshakeListener implements ClientSessionChannel.MessageListener {

  private final ConnectorLogger logger = newInstance(HandshakeListener.class);
  private final StreamingClient streamingClient;

  public HandshakeListener(StreamingClient streamingClient) {
    this.streamingClient = streamingClient;
  }

  @Override
  public void onMessage(ClientSessionChannel clientSessionChannel, Message message) {

    // This branch runs for every successful handshake, the first one and each reconnect alike.
    if (message.isSuccessful()) {
      logger.debug("Handshake successful, subscribing",
                   () -> quickMap("instance", streamingClient.getClient().getURL(),
                                  "channel", clientSessionChannel,
                                  "message", message));
      //reconnect was successful, make sure to reset backoff time to default
      streamingClient.getReconnectBackOff().reset();
      // Every subscription is sent again after each handshake, so all topics resume on the new
      // session.
      streamingClient.getSubscriptions().forEach(SubscriptionImpl::subscribe);
      // The flag is cleared only after the subscriptions are sent. From then on
      // AuthFailureListener can start a new lost-connection reconnect.
      streamingClient.setForceResubscribe(false);
    } else {
      // A failed handshake starts no retry here. It is only logged.
      logger.debug("Handshake was not successful",
                   () -> quickMap(new Object[][] {{"instance", streamingClient.getClient().getURL()},
                       {"advice", message.getAdvice()},
                       {"channel", message.getChannel()},
                       {"clientId", message.getClientId()},
                       {"fullMessage", message}}));
    }
  }
}
