/*
 * Subscribes a Mule source to a Salesforce streaming channel through a Bayeux client taken from
 * the SOAP connection, and keeps the subscription alive across failures. onStart normalizes the
 * channel and checks for a session id. It then subscribes with a listener that forwards messages
 * to the flow callback, and registers a session event listener on the same client. When the
 * session or the link drops, that listener drops the client and runs the start steps again,
 * reconnecting first if the session expired. The stopped flag and the instance lock, shared by
 * onStart, onStop and both handlers, keep a reconnect from resubscribing after a stop.
 */
package org.mule.extension.salesforce.internal.source;

import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.datasense.SObjectMetadataCategoryResolver;
import org.mule.extension.salesforce.internal.service.connection.bayeux.BayeuxSessionEventListener;
import org.mule.extension.salesforce.internal.service.connection.bayeux.SalesforceBayeuxClient;
import org.mule.extension.salesforce.internal.service.connection.bayeux.SalesforceBayeuxMessageListener;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.message.Attributes;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Streaming;
import org.mule.runtime.extension.api.annotation.metadata.MetadataScope;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.source.EmitsResponse;
import org.mule.runtime.extension.api.runtime.source.Source;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;

/**
 * Source to receive messages from a Streaming Channel with SOAP API.
 *
 */
@Alias("subscribe-channel")
@EmitsResponse
@Streaming
@MetadataScope(outputResolver = SObjectMetadataCategoryResolver.class)
public class SubscribeStreamingChannelSource extends Source<Object, Attributes> {

  /**
   * User defined String constant representing the channel name of a Streaming Channel
   */
  @Parameter
  private String streamingChannel;

  @Connection
  private SOAPConnection connection;

  private SalesforceBayeuxClient bayeuxClient;

  /**
   * Set by onStop and cleared by onStart; the reconnect handlers read it under the same lock, so a
   * failure event that arrives after a stop does nothing.
   */
  private boolean stopped;

  @Override
  public synchronized void onStop() {
    stopped = true;
    disconnectBayeuxClient();
  }

  /**
   * Unsubscribes before disconnecting, while the client still holds the subscription. Clearing the
   * field makes a second call do nothing. A client that lost its link is released too, so it stops
   * retrying with its old subscription and listener.
   */
  private synchronized void disconnectBayeuxClient() {
    if (bayeuxClient != null) {
      bayeuxClient.unsubscribe(getComputedChannel());
      bayeuxClient.disconnect();
      bayeuxClient = null;
    }
  }

  @Override
  public synchronized void onStart(final SourceCallback<Object, Attributes> callback) throws MuleException {
    stopped = false;

    try {
      doStart(callback);
    } catch (Exception e) {
      // Start failures, such as a failed subscribe, are passed to the callback instead of being
      // thrown from onStart.
      callback.onSourceException(e);
    }
  }

  private void doStart(SourceCallback<Object, Attributes> callback) throws SalesforceException {
    String channel = getComputedChannel();
    // With no session id, nothing is subscribed and no listener is installed, so the source stays
    // idle until it is started again.
    if (readyToSubscribe()) {
      createBayeuxClientAndSubscribe(channel, callback);
      // Must come after the subscribe, because the listener is added to the client that
      // createBayeuxClientAndSubscribe just stored in the field.
      installSessionEventListener(callback);
    }
  }

  private void installSessionEventListener(final SourceCallback<Object, Attributes> callback) {
    BayeuxSessionEventListener listener = new BayeuxSessionEventListener() {

      @Override
      public void handleSessionDown() throws SalesforceException {
        synchronized (SubscribeStreamingChannelSource.this) {
          if (stopped) {
            return;
          }
          try {
            // An expired session needs a new login: the old client is dropped, the provider yields
            // a new connection with a new session id, and doStart subscribes on it.
            disconnectBayeuxClient();
            recreateSOAPConnection();
            doStart(callback);
          } catch (ConnectionException e) {
            throw new SalesforceException(e);
          }
        }
      }

      @Override
      public void handleConnectionDown() throws SalesforceException {
        synchronized (SubscribeStreamingChannelSource.this) {
          if (stopped) {
            return;
          }
          // The session is still valid here, so the current connection is reused and only the
          // client is replaced and resubscribed.
          disconnectBayeuxClient();
          doStart(callback);
        }
      }
    };
    bayeuxClient.addConnectionListener(listener);
  }

  public boolean readyToSubscribe() {
    return retrieveSessionId() != null;
  }

  public String retrieveSessionId() {
    // Walks the connection, its partner connection and that connection's config, returning null as
    // soon as one of them is missing.
    return connection != null && connection.getPartnerConnection() != null && connection.getPartnerConnection().getConfig() != null
        ? connection.getPartnerConnection().getConfig().getSessionId()
        : null;
  }

  private void createBayeuxClientAndSubscribe(String channel, SourceCallback<Object, Attributes> callback)
      throws SalesforceException {
    SalesforceBayeuxMessageListener listener = new SalesforceBayeuxMessageListener(callback);
    this.bayeuxClient = connection.getBayeuxClient();
    bayeuxClient.subscribe(channel, listener);
  }

  private void recreateSOAPConnection() throws ConnectionException {
    connection = (SOAPConnection) connection.getSourceConnectionProvider().connect();
  }

  private String getComputedChannel() {
    if (streamingChannel != null) {
      // Adds a leading slash when it is absent: "alerts" becomes "/alerts", while "/alerts" is
      // kept; a null channel stays null.
      return streamingChannel.startsWith("/") ? streamingChannel : "/" + streamingChannel;
    }
    return streamingChannel;
  }

}
