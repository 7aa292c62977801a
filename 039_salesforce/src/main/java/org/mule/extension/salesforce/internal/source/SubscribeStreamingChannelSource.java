package org.mule.extension.salesforce.internal.source;

import java.io.Serializable;

import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.datasense.SObjectMetadataCategoryResolver;
import org.mule.extension.salesforce.internal.service.connection.bayeux.SalesforceBayeuxClient;
import org.mule.extension.salesforce.internal.service.connection.bayeux.SalesforceBayeuxMessageListener;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Streaming;
import org.mule.runtime.extension.api.annotation.metadata.MetadataScope;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.source.EmitsResponse;
import org.mule.runtime.extension.api.runtime.source.Source;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;

/**
 * Subscribes to a streaming channel.
 */

@Alias("subscribe-channel")
@EmitsResponse
@Streaming
@MetadataScope(outputResolver = SObjectMetadataCategoryResolver.class)
public class SubscribeStreamingChannelSource extends Source<Object, Serializable>{

  @Parameter
  private String streamingChannel;

  private SOAPConnection connection;

  @Connection
  private ConnectionProvider<SOAPConnection> connectionProvider;

  private SalesforceBayeuxClient bayeuxClient;

  /**
   * Disconnects the Bayeux client from against the streaming channel, and then disconnects from Salesforce.
   */
  @Override
  public void onStop() {

    // The finally releases the connection even when unsubscribing or disconnecting the Bayeux
    // client throws.
    try {
      disconnectBayeuxClient();
    } finally {
      connectionProvider.disconnect(connection);
    }
  }

  private void disconnectBayeuxClient() {

    // The client stays null when onStart found no session, so stopping then skips straight to
    // releasing the connection.
    if (bayeuxClient != null && bayeuxClient.isConnected()) {
      bayeuxClient.unsubscribe(getComputedChannel());
      bayeuxClient.disconnect();
      // Clearing the reference makes a repeated onStop skip the unsubscribe and disconnect.
      bayeuxClient = null;
    }
  }

  /**
   * Connects to Salesforce and subscribes to the streaming channel.
   *
   * @param callback the callback to use when dispatching data to the flow components
   * @throws MuleException
   */
  @Override
  public void onStart(final SourceCallback<Object, Serializable> callback) throws MuleException {

    try {
      connection = connectionProvider.connect();
      doStart(callback);

    } catch (SalesforceException se) {
      // The SalesforceException is rewrapped with its message and cause, so the callback always
      // receives a ConnectionException.
      callback.onConnectionException(new ConnectionException(se.getMessage(), se.getCause()));
    } catch (ConnectionException ce) {
      callback.onConnectionException(ce);
    }
  }

  private void doStart(SourceCallback<Object, Serializable> callback) throws SalesforceException {

    String channel = getComputedChannel();

    // Only initialize and subscribe if the Partner session has been initialized
    if (readyToSubscribe()) {
      // Without a session id the source starts with no subscription and reports no error.
      createBayeuxClientAndSubscribe(channel, callback);
    }
  }


  public boolean readyToSubscribe() {

    // True only when the connection, partner connection, config and session id are all non-null.
    return retrieveSessionId() != null;
  }


  public String retrieveSessionId() {

    // A null at any step yields null instead of throwing.
    return connection != null &&
           connection.getPartnerConnection() != null &&
           connection.getPartnerConnection().getConfig() != null ? connection.getPartnerConnection().getConfig()
               .getSessionId() : null;
  }


  private void createBayeuxClientAndSubscribe(String channel, SourceCallback<Object, Serializable> callback) throws SalesforceException {

    SalesforceBayeuxMessageListener listener = new SalesforceBayeuxMessageListener(callback);
    // The field is set before subscribing, so onStop can unsubscribe from the same client.
    bayeuxClient = connection.getBayeuxClient();
    bayeuxClient.subscribe(channel, listener);
  }


  /**
   * Get the streaming channel string that begins with a forward slash ('/').
   *
   * Prepends a forward slash if the string does not begin with one. If the given string is null, return as-is.
   *
   * @return the streaming channel corrected string that begins with a forward slash
   */
  private String getComputedChannel() {
    
    // "events" becomes "/events", "/events" stays unchanged, and null is returned as null.
    if(streamingChannel != null){
      return streamingChannel.startsWith("/") ? streamingChannel : "/" + streamingChannel;

    }
    return streamingChannel;
  }

}
