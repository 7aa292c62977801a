/*
 * Subscribes a Mule source to a Salesforce streaming topic and resubscribes it when the Bayeux
 * session or link fails. onStart builds the topic path, then subscribes only if the SOAP
 * connection has a session id. The Bayeux client comes from the connection and gets a listener
 * that hands messages to the flow callback. A session event listener registered on that client
 * reruns the same start steps after it drops the client, and it first reconnects for a fresh
 * session if the session expired. All of these steps hold the instance lock and check the stopped
 * flag, so none of them resubscribes after onStop.
 */
package org.mule.extension.salesforce.internal.source;

import org.jetbrains.annotations.NotNull;
import org.mule.extension.salesforce.internal.config.BayeuxConfiguration;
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
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.source.EmitsResponse;
import org.mule.runtime.extension.api.runtime.source.Source;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;

/**
 * Source to receive messages from a Streaming Topic with SOAP API.
 *
 */
@Alias("subscribe-topic")
@EmitsResponse
@Streaming
@MetadataScope(outputResolver = SObjectMetadataCategoryResolver.class)
public class SubscribeTopicSource extends Source<Object, Attributes> {

  /**
   * User defined String constant representing the topic name of a Streaming Topic
   */
  @Parameter
  private String topic;

  /**
   * Bayeux configurations for Streaming API.
   */
  @Config
  private BayeuxConfiguration configuration;

  @Connection
  private SOAPConnection connection;

  private SalesforceBayeuxClient bayeuxClient;

  private boolean stopped;

  /**
   * Filled on first use by getTopic and reused afterwards, so subscribe and unsubscribe always get
   * the same path string.
   */
  private String computedTopic;

  @NotNull
  private String getTopic(String topic) {
    if (computedTopic == null) {
      // Only the first call computes the path, so the argument is ignored after that; topic must
      // be non-null then. Both forms map to one path: "Orders" and "/Orders" each become
      // "/topic/Orders".
      computedTopic = topic.startsWith("/") ? "/topic" + topic : "/topic/" + topic;
    }
    return computedTopic;
  }

  @Override
  public synchronized void onStop() {
    // Setting the flag before teardown means a handler waiting on the lock sees it once it gets
    // in, and returns.
    stopped = true;
    disconnectBayeuxClient();
  }

  private synchronized void disconnectBayeuxClient() {
    // A client that lost its link is released too, so it stops retrying with its old subscription
    // and listener.
    if (bayeuxClient != null) {
      bayeuxClient.unsubscribe(getTopic(topic));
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
      // Failures while starting go to the callback rather than out of onStart.
      callback.onSourceException(e);
    }
  }

  private void doStart(SourceCallback<Object, Attributes> callback) throws SalesforceException {
    String topicName = getTopic(topic);
    // Without a session id nothing is subscribed or registered, and the source stays idle.
    if (readyToSubscribe()) {
      createBayeuxClient(topicName, callback);
      // Has to follow createBayeuxClient, since the listener is attached to the client that it
      // stored in the field.
      installSessionEventListener(callback);
    }
  }

  private void installSessionEventListener(final SourceCallback<Object, Attributes> callback) {
    BayeuxSessionEventListener listener = new BayeuxSessionEventListener() {

      @Override
      public void handleSessionDown() throws SalesforceException {
        synchronized (SubscribeTopicSource.this) {
          if (stopped) {
            return;
          }
          try {
            // The expired session is replaced by connecting again through the source's connection
            // provider before doStart resubscribes with the new session id.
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
        synchronized (SubscribeTopicSource.this) {
          if (stopped) {
            return;
          }
          // The connection keeps its session, so only the Bayeux client is rebuilt.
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
    // Returns null if the connection, its partner connection or that config is missing.
    return connection != null && connection.getPartnerConnection() != null && connection.getPartnerConnection().getConfig() != null
        ? connection.getPartnerConnection().getConfig().getSessionId()
        : null;
  }

  private void createBayeuxClient(String topicName, SourceCallback<Object, Attributes> callback) throws SalesforceException {
    SalesforceBayeuxMessageListener listener = new SalesforceBayeuxMessageListener(callback);
    // The client is kept in the field for the later unsubscribe and for listener registration;
    // incoming messages reach the flow through the wrapping listener.
    this.bayeuxClient = connection.getBayeuxClient();
    bayeuxClient.subscribe(topicName, listener);
  }

  private void recreateSOAPConnection() throws ConnectionException {
    // Replaces the connection field, so later session id checks and subscriptions use the new
    // session.
    connection = (SOAPConnection) connection.getSourceConnectionProvider().connect();
  }

}
