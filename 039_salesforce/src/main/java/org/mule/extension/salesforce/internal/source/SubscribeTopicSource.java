/*
 * Subscribes a Mule source to a Salesforce streaming topic and hands each incoming message to the
 * flow. onStart opens a SOAP connection, checks that its partner session has a session id, and
 * only then subscribes a listener wrapping the flow callback through the connection's Bayeux
 * client. onStop undoes this in reverse: it unsubscribes, disconnects and aborts the Bayeux
 * client, then releases the connection. The computed topic name is cached in a field, so start and
 * stop use the same channel.
 */
package org.mule.extension.salesforce.internal.source;

import com.sforce.soap.partner.PartnerConnection;
import com.sforce.ws.ConnectorConfig;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;

import org.mule.extension.salesforce.internal.config.SalesforceConfiguration;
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
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.source.EmitsResponse;
import org.mule.runtime.extension.api.runtime.source.Source;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subscribes to a topic channel.
 */

@Alias("subscribe-topic")
@EmitsResponse
@Streaming
@MetadataScope(outputResolver = SObjectMetadataCategoryResolver.class)
public class SubscribeTopicSource extends Source<Object, Serializable> {

  private static final Logger logger = LoggerFactory.getLogger(SubscribeTopicSource.class);

  @Parameter
  private String topic;

  @Config
  private SalesforceConfiguration configuration;

  private SOAPConnection connection;

  @Connection
  private ConnectionProvider<SOAPConnection> connectionProvider;

  private SalesforceBayeuxClient bayeuxClient;
  private String computedTopic;

  /**
   * Builds the channel name once and caches it, so later calls ignore the argument. For example,
   * "Account" and "/Account" both become "/topic/Account".
   */
  private String getTopic(String topic) {
    if (computedTopic == null) {
      computedTopic = topic.startsWith("/") ? "/topic" + topic : "/topic/" + topic;
    }
    return computedTopic;
  }

  /**
   * Disconnects the Bayeux client from against the streaming topic channel, and then disconnects from Salesforce.
   */
  @Override
  public void onStop() {
    try {
      // This block is skipped when no client was created, for example when onStart found no
      // session id.
      if (bayeuxClient != null && bayeuxClient.isConnected()) {
        bayeuxClient.unsubscribe(getTopic(topic));
        bayeuxClient.disconnect();
        bayeuxClient.abort();
        bayeuxClient = null;
      }
    } finally {
      // On normal completion the client is already null, so this only logs when an exception left
      // a still-connected client behind.
      if (bayeuxClient != null && bayeuxClient.isConnected()) {
        logger.info("Failed to disconnect Bayeux client");
      }
      // Runs whatever happened above, so the connection is released even if the Bayeux teardown
      // fails.
      connectionProvider.disconnect(connection);
    }
  }

  /**
   * Connects to Salesforce and subscribes to the topic.
   *
   * @param callback the callback to use when dispatching data to the flow components
   * @throws MuleException
   */
  @Override
  public void onStart(final SourceCallback<Object, Serializable> callback) throws MuleException {

    try {
      // Proceed to setting up the Bayeux client only when the session has been properly initialized
      connection = connectionProvider.connect();
      String topicName = getTopic(topic);

      // Without a session id nothing is subscribed and no error is raised, so the source stays
      // idle.
      if (readyToSubscribe()) {
        SalesforceBayeuxMessageListener listener = new SalesforceBayeuxMessageListener(callback);
        bayeuxClient = connection.getBayeuxClient();
        bayeuxClient.subscribe(topicName, listener);
      }
    } catch (SalesforceException se) {
      // Salesforce failures are rewrapped with the same message and cause so the runtime handles
      // them like any other connection failure.
      callback.onConnectionException(new ConnectionException(se.getMessage(), se.getCause()));
    } catch (ConnectionException ce) {
      callback.onConnectionException(ce);
    }
  }

  public boolean readyToSubscribe() {

    // Any null link in the chain gives an empty Optional and so false; a present session id always
    // yields true.
    return Optional.ofNullable(connection)
        .map(SOAPConnection::getPartnerConnection)
        .map(PartnerConnection::getConfig)
        .map(ConnectorConfig::getSessionId)
        .map(Objects::nonNull).orElse(false);
  }
}
