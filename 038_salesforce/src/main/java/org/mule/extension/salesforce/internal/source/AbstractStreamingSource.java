/*
 * Base event source that subscribes to a Salesforce streaming topic through a StreamingClient and
 * passes received messages to the flow's callback. onStart connects, takes topic and replay
 * settings from the subclass through getSubscribeParams and calls subscribe, which picks the
 * starting replay id and a listener that does or does not record replay ids. As SessionControl, it
 * lets the streaming client revalidate the connection and read its session id. onStop stops the
 * client and then always disconnects.
 */
package org.mule.extension.salesforce.internal.source;

import java.io.Serializable;

import javax.inject.Inject;
import javax.inject.Named;

import org.cometd.bayeux.client.ClientSessionChannel;
import org.mule.extension.salesforce.api.stream.ReplayOption;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.extension.salesforce.internal.service.streaming.BayeuxParameters;
import org.mule.extension.salesforce.internal.service.streaming.SalesforceBayeuxMessageListener;
import org.mule.extension.salesforce.internal.service.streaming.SalesforceBayeuxReplayMessageListener;
import org.mule.extension.salesforce.internal.service.streaming.SessionControl;
import org.mule.extension.salesforce.internal.service.streaming.StreamingClient;
import org.mule.extension.salesforce.internal.service.streaming.StreamingObjectStore;
import org.mule.extension.salesforce.internal.service.validator.dto.ReplayOptionsValidator;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.store.ObjectStoreException;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.runtime.source.Source;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractStreamingSource extends Source<Object, Serializable> implements SessionControl {

  private static final Logger logger = LoggerFactory.getLogger(AbstractStreamingSource.class);

  /**
   * Backs the StreamingObjectStore that keeps the last replay id per user and topic when
   * auto-replay is on.
   */
  @Inject
  @Named("_muleObjectStoreManager")
  private ObjectStoreManager objectStoreManager;

  @Inject
  private MuleContext muleContext;

  @Connection
  private ConnectionProvider<SOAPConnection> connectionProvider;
  private SOAPConnection connection;

  /**
   * Set only by subscribe, so it can still be null in onStop if start failed early.
   */
  private StreamingClient streamingClient;

  @Override
  public void onStart(SourceCallback<Object, Serializable> sourceCallback) {
    try {
      // Failures are reported through onConnectionException rather than thrown; a
      // SalesforceException is first wrapped as a ConnectionException with its message and cause.
      connection = connectionProvider.connect();
      SubscribeParams subscribeParams = getSubscribeParams();
      subscribeParams.setCallback(sourceCallback);
      this.subscribe(subscribeParams);
    } catch (SalesforceException e) {
      logger.error("Failed to connect to Salesforce.", e);
      sourceCallback.onConnectionException(new ConnectionException(e.getMessage(), e.getCause()));
    } catch (ConnectionException e) {
      sourceCallback.onConnectionException(e);
    }
  }

  @Override
  public void recreateSession() throws ConnectionException {
    try {
      connection.validate();
    } catch (SalesforceException e) {
      logger.error("Failed to validate the connection.", e);
      throw new ConnectionException(e, connection);
    }
  }

  @Override
  public String getSessionId() {
    return connection.retrieveSessionId();
  }

  /**
   * Supplies topic, replay and buffer settings; onStart then sets the callback on the returned
   * object.
   */
  abstract SubscribeParams getSubscribeParams();

  @Override
  public void onStop() {
    try {
      if (streamingClient != null) {
        streamingClient.stop();
      }
    } finally {
      // Runs even if stopping the client throws, so the connection is always handed back to the
      // provider.
      connectionProvider.disconnect(connection);
    }
  }

  /**
   * This method creates a new StreamingClient and subscribe to the given topic.
   *
   * @param params the params of this source
   * @throws SalesforceException when an error occurs.
   */
  public void subscribe(SubscribeParams params) throws SalesforceException, ConnectionException {
    logger.info("Creating a Message Source for Salesforce Streaming messages.");
    // Validated first, because user name, base URL, API version and proxy settings are read from
    // this connection next.
    connection.validatePartnerConnection();
    String userId = connection.getUserName();

    String endpoint = connection.getBaseUrl();
    BayeuxParameters parameters =
        new BayeuxParameters(endpoint, connection.getApiVersion(), userId, params.getBufferSizeInBytes());

    // Passes this source as the session control the client uses to recreate and query the session.
    streamingClient = new StreamingClient(connection.getProxyParams(), parameters, this);
    long replayId;

    ClientSessionChannel.MessageListener listener;

    if (params.isWithReplay()) {
      logger.info("Message replaying enabled.");

      // FROM_REPLAY_ID takes the id from an evaluated expression; any other option's value is
      // parsed as a long.
      if (ReplayOption.FROM_REPLAY_ID.equals(params.getReplayOption())) {
        String replayIdString = evaluateReplayIdExpression(muleContext, params.getReplayId());
        replayId = ReplayOptionsValidator.validateReplayId(replayIdString);
      } else {
        replayId = Long.parseLong(params.getReplayOption().getValue());
      }

      StreamingObjectStore objectStore = new StreamingObjectStore(objectStoreManager);

      try {
        // A cleanup failure is only logged, and subscribing continues.
        objectStore.cleanup();
      } catch (ObjectStoreException e) {
        logger.error("Exception occurred while performing streaming object store cleanup.", e);
      }

      if (params.isAutomaticReplay()) {
        logger.info("Auto-replay is enabled, determining the last saved replyId.");
        // Stored ids are keyed by user name plus topic, and the id chosen above is passed as the
        // default when nothing is stored.
        replayId = objectStore.getStartReplayId(userId + params.getTopic(), replayId);
      }

      listener = new SalesforceBayeuxReplayMessageListener(params.getCallback(), objectStore, userId);
    } else {
      logger.info("Message replaying disabled. Only new messages will be delivered.");
      // Without replay, the ONLY_NEW option's value is used, and the listener does not record
      // replay ids.
      replayId = Long.parseLong(ReplayOption.ONLY_NEW.getValue());
      listener = new SalesforceBayeuxMessageListener(params.getCallback());
    }

    logger.info("Starting replayId will be: " + replayId);
    // The client is started before the subscription is made on it.
    streamingClient.start(params.getCallback());
    streamingClient.subscribe(params.getTopic(), replayId, listener);
  }

  /**
   * Only String and Integer results are accepted, so a Long or any other type throws
   * SalesforceException.
   */
  private String evaluateReplayIdExpression(MuleContext muleContext, String expression) throws SalesforceException {
    Object evaluatedReplayId = muleContext.getExpressionManager().evaluate(expression).getValue();

    if (evaluatedReplayId instanceof String) {
      return (String) evaluatedReplayId;
    } else if (evaluatedReplayId instanceof Integer) {
      return Integer.toString((Integer) evaluatedReplayId);
    } else {
      throw new SalesforceException("The replay id must be an integer value!");
    }
  }
}
