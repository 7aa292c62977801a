/*
 * Receives Salesforce streaming events and passes them to the Mule source callback. onStart stores
 * the callback, reads the subclass's subscribe parameters, connects, creates a streaming client
 * with the configured buffer size and this object as session control, starts it, then subscribes
 * to the topic from getStartReplayId with this object as the message listener. Each onMessage call
 * turns a CometD message into a Result, while validateSession and getSessionId, the SessionControl
 * side, both use the same connection. onStop stops the client if one was created and disconnects.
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
import org.mule.extension.salesforce.internal.logger.ConnectorLogger;
import org.mule.extension.salesforce.internal.logger.ConnectorLoggerImpl;
import org.mule.extension.salesforce.internal.service.streaming.SessionControl;
import org.mule.extension.salesforce.internal.service.streaming.StreamingClientImpl;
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

/**
 * Salesforce streaming source.
 * <p>
 * It uses the {@link StreamingClientImpl} to interact with the Salesforce Streaming API to create subscriptions and receive
 * asynchronous events.
 * </p>
 */
public abstract class AbstractStreamingSource extends Source<Object, Serializable>
    implements SessionControl, ClientSessionChannel.MessageListener {

  private static final ConnectorLogger logger = ConnectorLoggerImpl.newInstance(AbstractStreamingSourceWithReplay.class);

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
  protected SourceCallback<Object, Serializable> sourceCallback;
  private StreamingClientImpl streamingClient;

  @Override
  public void onStart(SourceCallback<Object, Serializable> sourceCallback) throws MuleException {
    logger.debug("Source started");
    // The callback is stored before subscribing because onMessage uses it as soon as messages are
    // delivered.
    this.sourceCallback = sourceCallback;
    subscribeParams = getSubscribeParams();
    connection = connectionProvider.connect();
    long replayId = getStartReplayId();
    logger.debug(String.format("Starting StreamingClient from replayId = %s", replayId));
    streamingClient = connection.createStreamingClient(subscribeParams.getBufferSizeInBytes(), this, schedulerService);
    // Start the new client
    streamingClient.start(this.sourceCallback);
    streamingClient.subscribe(subscribeParams.getTopic(), replayId, this);
  }

  @Override
  public void onStop() {
    logger.debug("Source stopped.");
    // streamingClient is still null if onStart failed before creating it, hence the Optional
    // guard.
    Optional.ofNullable(streamingClient).ifPresent(StreamingClientImpl::stop);
    connectionProvider.disconnect(connection);
  }

  @Override
  public void onMessage(ClientSessionChannel channel, Message message) {
    logger.debug(String.format("Message received: %s.", message));
    Result.Builder<Object, Serializable> resultBuilder = Result.builder();

    // Messages that aren't HashMapMessage skip every key check and carry their raw data as output
    // with no attributes.
    if (!(message instanceof HashMapMessage)) {
      Result<Object, Serializable> result = resultBuilder.output(message.getData()).build();
      logger.debug("Processing a message that's not HashMapMessage",
                   () -> ConnectorLoggerImpl.quickMap("message", message));
      sourceCallback.handle(result);
      return;
    }

    Map<String, Object> data = message.getDataAsMap();
    // A message is dropped with a warning unless data holds an event map that contains replayId;
    // an event value that isn't a Map makes the cast throw ClassCastException.
    if (data == null || data.size() == 0 || !data.containsKey("event") ||
        !((Map<String, Object>) data.get("event")).containsKey("replayId")) {
      logger.warn("send the message for processing",
                  "one or more key fields of the message (data, event or replayId) is missing",
                  "skipping this message",
                  () -> ConnectorLoggerImpl.quickMap("message", message));
      return;
    }
    Map<String, Object> event = (Map<String, Object>) data.get("event");
    // replayId is read through toString, so a numeric or string value both parse, and here it is
    // only logged.
    Long replayId = Long.parseLong(event.get("replayId").toString());

    Map<String, Object> inboundProperties = new HashMap<>();
    inboundProperties.put("channel", message.getChannel());
    // Attributes hold channel plus every event entry, and an event entry named channel replaces
    // the message channel; for event {replayId=5, type=created} the attributes are {channel=...,
    // replayId=5, type=created}.
    for (Map.Entry<String, Object> entry : event.entrySet()) {
      inboundProperties.put(entry.getKey(), entry.getValue());
    }
    // Output is the sobject entry of data, or the whole message when data has no sobject key.
    resultBuilder.output(data.getOrDefault("sobject", message)).attributes((Serializable) inboundProperties);


    try {
      logger.debug("Message sent for processing",
                   () -> ConnectorLoggerImpl.quickMap("message", message, "replayId", replayId));
      sourceCallback.handle(resultBuilder.build());
    } catch (Exception e) {
      logger.error("Failed to process received message", e);
      // A processing failure is reported as a connection failure. It carries e's message and e
      // itself as the cause.
      sourceCallback.onConnectionException(new ConnectionException(e.getMessage(), e));
    }
  }

  @Override
  public void validateSession() throws ConnectionException {
    try {
      connection.validate();
    } catch (ModuleException e) {
      // Only CONNECTIVITY errors become ConnectionException; a ModuleException of any other type
      // returns normally, and other exception types propagate unchanged.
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
   * Starts from ReplayOption.ONLY_NEW parsed as a long; it is public and non-final so subclasses
   * can choose another start.
   */
  public long getStartReplayId() {
    return Long.parseLong(ReplayOption.ONLY_NEW.getValue());
  }

  /**
   * Called once per onStart, before connecting; supplies the topic and buffer size.
   */
  protected abstract SubscribeParams getSubscribeParams();

}
