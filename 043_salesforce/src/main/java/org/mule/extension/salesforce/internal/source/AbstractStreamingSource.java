/*
 * Subscribes to a Salesforce streaming topic and passes each received CometD message to the Mule
 * flow. onStart stores the callback, reads the subclass's subscribe parameters and opens a
 * connection. It then starts a streaming client that is given this object as its SessionControl,
 * and only then subscribes to the topic from the start replay id with this object as the listener.
 * onMessage turns messages into results for the stored callback, and onStop stops the client and
 * releases the connection.
 */
package org.mule.extension.salesforce.internal.source;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;

import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.common.HashMapMessage;
import org.mule.extension.salesforce.api.stream.ReplayOption;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.SalesforceErrorType;
import org.mule.extension.salesforce.internal.service.streaming.SessionControl;
import org.mule.extension.salesforce.internal.service.streaming.StreamingClient;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lock.LockFactory;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.mule.runtime.core.api.el.ExpressionManager;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.source.Source;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base salesforce source for streaming subscriptions.
 */
public abstract class AbstractStreamingSource extends Source<Object, Serializable>
    implements SessionControl, ClientSessionChannel.MessageListener {

  private static final Logger logger = LoggerFactory.getLogger(AbstractStreamingSourceWithReplay.class);

  @Inject
  @Named("_muleObjectStoreManager")
  protected ObjectStoreManager objectStoreManager;

  @Inject
  protected ExpressionManager expressionManager;

  @Inject
  protected LockFactory lockFactory;

  @Inject
  protected SchedulerService schedulerService;

  @Connection
  private ConnectionProvider<SalesforceConnection> connectionProvider;

  protected SalesforceConnection connection;

  protected SubscribeParams subscribeParams;

  /**
   * Set at the start of onStart, before the subscription exists, because onMessage delivers every
   * result through it.
   */
  protected SourceCallback<Object, Serializable> sourceCallback;

  /**
   * Null until onStart creates it, which onStop allows for.
   */
  private StreamingClient streamingClient;

  @Override
  public void onStart(SourceCallback<Object, Serializable> sourceCallback) throws MuleException {
    logger.debug("Source started.");
    this.sourceCallback = sourceCallback;
    this.subscribeParams = getSubscribeParams();
    this.connection = connectionProvider.connect();

    // Read before the client is created; subclasses override getStartReplayId to resume from a
    // stored position.
    long replayId = getStartReplayId();
    logger.info("Starting StreamingClient from replayId = {}.", replayId);
    streamingClient =
        connection.createStreamingClient(subscribeParams.getBufferSizeInBytes(), this, schedulerService);
    streamingClient.start(this.sourceCallback);
    streamingClient.subscribe(subscribeParams.getTopic(), replayId, this);
  }

  protected abstract SubscribeParams getSubscribeParams();

  @Override
  public void onStop() {
    logger.debug("Source stopped.");
    // Stopping is skipped when onStart failed before the client was created; the connection is
    // released either way.
    Optional.ofNullable(streamingClient).ifPresent(StreamingClient::stop);
    connectionProvider.disconnect(connection);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onMessage(ClientSessionChannel channel, Message message) {
    logger.debug("Message received: {}.", message);
    Result.Builder<Object, Serializable> resultBuilder = Result.builder();

    // Messages of other types are handed on with their raw data as output and no attributes,
    // without any replayId check.
    if (!(message instanceof HashMapMessage)) {
      resultBuilder.output(message.getData());

      Result<Object, Serializable> msgAsResponse = resultBuilder.build();

      logger.debug("Processing a message that's not HashMapMessage. Message = {}.", message);
      sourceCallback.handle(msgAsResponse);
      return;
    }

    Map<String, Object> data = ((HashMapMessage) message).getDataAsMap();

    // A message missing data, an event map or a replayId inside that map is logged and dropped,
    // never handed to the flow.
    if (data == null || data.size() == 0 || !data.containsKey("event") || !((Map) data.get("event")).containsKey("replayId")) {
      logger.error("The received message does not contain data, event or replayId fields.");
      return;
    }

    Map<String, Object> event = (Map<String, Object>) data.get("event");
    // The replayId is parsed from its text form and is only logged here.
    Long replayId = Long.parseLong(event.get("replayId").toString());

    // Attributes hold the channel plus every event entry; an event entry named channel replaces
    // the channel value.
    Map<String, Object> inboundProperties = new HashMap<>();
    inboundProperties.put("channel", message.getChannel());
    for (Map.Entry<String, Object> entry : event.entrySet()) {
      inboundProperties.put(entry.getKey(), entry.getValue());
    }

    // The output is the sobject entry when present, otherwise the whole message.
    resultBuilder.output(data.getOrDefault("sobject", message)).attributes((Serializable) inboundProperties);

    // A failure while the flow handles the result is reported to the runtime as a connection
    // exception that wraps the cause.
    try {
      logger.debug("Message with replayId sent for processing = {}.", replayId);
      sourceCallback.handle(resultBuilder.build());
    } catch (Exception e) {
      logger.error("Failed to process received message.", e);
      sourceCallback.onConnectionException(new ConnectionException(e.getMessage(), e));
    }
  }

  /**
   * Validation used by {@link SessionControl#validateSession()}
   *
   * @throws ConnectionException if the session is not valid.
   */
  @Override
  public void validateSession() throws ConnectionException {
    try {
      connection.validate();
    } catch (ModuleException e) {
      if (e.getType().equals(SalesforceErrorType.CONNECTIVITY)) {
        throw new ConnectionException(e, connection);
      }
    }
  }

  @Override
  public String getSessionId() {
    return connection.getSessionId();
  }

  /**
   * @return The replayId to start from; ONLY_NEW by default.
   */
  public long getStartReplayId() {
    return Long.parseLong(ReplayOption.ONLY_NEW.getValue());
  }

}
