package org.mule.extension.salesforce.internal.source;

import static org.mule.extension.salesforce.internal.logger.ConnectorLoggerImpl.quickMap;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.TreeSet;

import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.common.HashMapMessage;
import org.mule.extension.salesforce.api.stream.ReplayOption;
import org.mule.extension.salesforce.internal.error.SalesforceErrorType;
import org.mule.extension.salesforce.internal.error.exception.service.SalesforceException;
import org.mule.extension.salesforce.internal.logger.ConnectorLogger;
import org.mule.extension.salesforce.internal.logger.ConnectorLoggerImpl;
import org.mule.extension.salesforce.internal.service.streaming.SessionControl;
import org.mule.extension.salesforce.internal.service.streaming.persistence.StreamingObjectStore;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.extension.api.annotation.execution.OnError;
import org.mule.runtime.extension.api.annotation.execution.OnSuccess;
import org.mule.runtime.extension.api.annotation.execution.OnTerminate;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;
import org.mule.runtime.extension.api.runtime.source.SourceCallbackContext;
import org.mule.runtime.extension.api.runtime.source.SourceResult;

/**
 * This class handles streaming message from CometD topic.
 *
 */
public abstract class AbstractStreamingSourceWithReplay extends AbstractStreamingSource implements SessionControl,
    ClientSessionChannel.MessageListener {

  private static final ConnectorLogger logger = ConnectorLoggerImpl.newInstance(AbstractStreamingSourceWithReplay.class);

  /**
   * This field is used as {@link SourceCallbackContext} argument on the method that declares {@link OnSuccess} and {@link OnError}
   * callbacks.
   * </br>
   * Contains the replayId of the received event.
   */
  private static final String REPLAY_ID = "replayId";

  private static final String CHANNEL = "channel";

  /**
   * Created only in getStartReplayId when automatic replay is on, and reset to null by onStop. The
   * handlers and the duplicate check reach it only when automatic replay is on, so with replay off
   * it stays null.
   */
  private StreamingObjectStore objectStore;

  @Override
  public void onStart(SourceCallback<Object, Serializable> sourceCallback) throws MuleException {
    logger.debug("Starting the source with replay");
    super.onStart(sourceCallback);
  }

  @Override
  public void onStop() {
    logger.debug("Stopping the source with replay");
    super.onStop();
    // Disposing and clearing the store means a later start with automatic replay gets a fresh
    // store from getStartReplayId.
    if (objectStore != null) {
      objectStore.dispose();
      objectStore = null;
    }
  }

  /**
   * Called when the flow ends successfully
   *
   * @param sourceCallbackContext the {@link SourceCallbackContext}
   */
  @OnSuccess
  public synchronized void onSuccess(SourceCallbackContext sourceCallbackContext) {
    logger.debug("Finished the flow successfully");
    if (shouldNotProccessEvent(sourceCallbackContext, "(onSuccess)")) {
      return;
    }

    try {
      Long replayId = sourceCallbackContext.getVariable(REPLAY_ID)
          .map(o -> (Long) o)
          .orElseThrow(() -> new SalesforceException("ReplyId not found on message"));

      String topicName = sourceCallbackContext.getVariable(CHANNEL)
          .map(channel -> (String) channel)
          .orElseThrow(() -> new SalesforceException("Topic Name not found on message"));

      logger.debug("Processing succeeded", () -> quickMap("replayId", replayId, CHANNEL, topicName));
      Optional<Long> lowestFailedEventId = objectStore.getLowestFailedEventId(topicName);
      // Only a success for the exact stored id clears it. A success for any other id leaves the
      // earlier failure as the restart point.
      if (lowestFailedEventId.isPresent() && lowestFailedEventId.get().equals(replayId)) {
        objectStore.deleteLowestFailedEventId(topicName);
        logger.debug(String.format("LastFailedReplayId deleted for channel = %s.", topicName));
      }
      // Every successful id is recorded so a redelivery, after a restart from a lower failed id,
      // can be skipped by isMessageProcessingNeeded.
      objectStore.addSuccessfullyProcessedEventId(topicName, replayId);
      logger.debug("Adding current processedEventId to the list", () -> quickMap("processedReplayId", replayId));

    } catch (NoSuchElementException ex) {
      logger.error("retrieving context variables in OnSuccess method", ex);
    } catch (Exception ex) {
      logger.error("updating the lowestFailedEventId in the storage layer", ex);
    }

  }

  /**
   * Called when the flow ends with an error
   *
   * @param sourceCallbackContext the {@link SourceCallbackContext}
   */
  @OnError
  public synchronized void onError(SourceCallbackContext sourceCallbackContext) {
    logger.debug("Finished the flow with error");
    if (shouldNotProccessEvent(sourceCallbackContext, "(onError)")) {
      return;
    }

    try {
      Long replayId = sourceCallbackContext.getVariable(REPLAY_ID)
          .map(o -> (Long) o)
          .orElseThrow(() -> new SalesforceException("ReplayId not found on message"));

      String topicName = sourceCallbackContext.getVariable(CHANNEL)
          .map(channel -> (String) channel)
          .orElseThrow(() -> new SalesforceException("Topic Name not found on message"));
      logger.debug("Processing with errors", () -> quickMap("replayId", replayId, CHANNEL, topicName));

      Optional<Long> lowestFailedEventId = objectStore.getLowestFailedEventId(topicName);
      // Only the minimum failed id is kept. Failures of 15 and then 12 leave 12, and a later
      // failure of 20 still leaves 12. A restart resumes from this id.
      if (!lowestFailedEventId.isPresent() || replayId < lowestFailedEventId.get()) {
        objectStore.addLowestFailedEventId(topicName, replayId);
        logger.debug(String.format("LowestFailedReplayId updated to: %s.", replayId));
      }
    } catch (NoSuchElementException ex) {
      logger.error("retrieving context variables in OnError method.", ex);
    } catch (Exception ex) {
      logger.error("updating the lowestFailedEventId in the storage layer", ex);
    }
  }

  /**
   * Returns true when automatic replay is off, or when the context lacks the channel or the
   * replayId. In both cases nothing is written to the store.
   */
  private boolean shouldNotProccessEvent(SourceCallbackContext sourceCallbackContext, String handlerName) {
    // if replay is not activated don't bother logging
    if (!subscribeParams.isAutomaticReplay()) {
      return true;
    }
    // If the after/onError processing chain did not have context variables set then log a warning
    // and do not attempt to persist the replayId
    if (!sourceCallbackContext.hasVariable(CHANNEL) || !sourceCallbackContext.hasVariable(REPLAY_ID)) {
      logger.warn(String.format("find context variables %s", handlerName),
                  "context variables might not have been set or have been lost",
                  "the replayId will not be registered in ObjectStore");
      return true;
    }

    return false;
  }

  /**
   * Called after {@link #onSuccess(SourceCallbackContext)} or {@link #onError(SourceCallbackContext)} have been executed and
   * correctly finished. Nothing is done here.
   *
   * @param sourceResult the {@link SourceResult} that resulted from the flow's execution
   */
  @OnTerminate
  public void onTerminate(SourceResult sourceResult) {
    logger.trace(ConnectorLogger.TraceKeywords.ENTERING, "onTerminate method - nothing to execute");
  }

  /**
   * Called after CometD receives messages from the subscribed channel
   *
   * @param channel
   * @param message
   */
  @Override
  public void onMessage(ClientSessionChannel channel, Message message) {
    logger.debug("Message received", () -> quickMap("message", message));
    Result.Builder<Object, Serializable> replayEventBuilder = Result.builder();

    // If it's not a generic payload message
    if (!(message instanceof HashMapMessage)) {
      // Messages that are not a HashMapMessage go to the flow as their raw data, with no context,
      // no replayId bookkeeping and no duplicate check.
      Result<Object, Serializable> result = replayEventBuilder.output(message.getData()).build();
      logger.debug("Processing a message that's not HashMapMessage", () -> quickMap("message", message));

      this.sourceCallback.handle(result);
      return;
    }

    // if the message is a keepalive or chunking frame, just ignore. It has no data.
    final Map<String, Object> salesforceEventData = message.getDataAsMap();

    // Only messages whose data map has an "event" entry holding a "replayId" are processed
    // further. All others are logged and dropped.
    if (salesforceEventData != null && salesforceEventData.size() != 0
        && salesforceEventData.containsKey("event") && ((Map<String, Object>) salesforceEventData.get("event")).containsKey("replayId")) {
      Map<String, Object> event = (Map<String, Object>) salesforceEventData.get("event");
      // The id is parsed from its string form, so Integer, Long or String values all work. A
      // non-numeric value throws NumberFormatException out of onMessage.
      Long replayId = Long.parseLong(event.get("replayId").toString());

      SourceCallbackContext context = null;
      // The context exists only with automatic replay. It carries the channel and the replayId to
      // onSuccess and onError.
      if (subscribeParams.isAutomaticReplay()) {
        context = this.sourceCallback.createContext();

        context.addVariable(CHANNEL, message.getChannel());
        context.addVariable(REPLAY_ID, replayId);
      }

      // Extra properties from the message to provide as variable
      Map<String, Object> inboundProperties = new HashMap<>();
      inboundProperties.put("channel", message.getChannel());
      // The event entries are put after "channel", so an event key named "channel" replaces the
      // message channel in the attributes.
      for (Map.Entry<String, Object> entry : event.entrySet()) {
        inboundProperties.put(entry.getKey(), entry.getValue());
      }

      // The output is the "sobject" entry when present, otherwise the whole message.
      replayEventBuilder.output(salesforceEventData.getOrDefault("sobject", message)).attributes((Serializable) inboundProperties);

      // This stays true when the duplicate check throws, so a possible duplicate is sent rather
      // than the event being lost.
      boolean isProcessingNeeded = true;

      try {
        isProcessingNeeded = isMessageProcessingNeeded(message.getChannel(), replayId);
      } catch (Exception ex) {
        logger.warn("find out if message processing is needed",
                    "an exception has occurred", "Will send the message to the flow to avoid data loss", ex,
                    () -> quickMap("replayId", replayId, CHANNEL, message.getChannel(), "message", message));
      }

      if (isProcessingNeeded) {
        logger.debug("Message sent for processing", () -> quickMap("message", message, "replayId", replayId));

        try {

          // we pass the context here because the setting up of the context
          // variables has to happen immediately prior to invoking the handle
          // method. Failing to do so might result in the context variables not
          // having assigned properly to the message that is flowing through the
          // processing chain
          if (subscribeParams.isAutomaticReplay()) {
            sourceCallback.handle(replayEventBuilder.build(), context);
          } else {
            sourceCallback.handle(replayEventBuilder.build());
          }
        } catch (Exception ex) {
          logger.error("processing the received message", ex);
          // Failures from handle are reported as a connection exception built from the original's
          // message, with the original itself as the cause.
          sourceCallback.onConnectionException(new ConnectionException(ex.getMessage(), ex));
        }
      } else {
        logger.debug("Message already processed", () -> quickMap("message", message, "replayId", replayId));
      }

    } else {
      // the message does not contain all the necessary information for us to make a decision so it is skipped
      logger.warn("send the message for processing",
                  "one or more key fields of the message (data, event or replayId) is missing", "skipping this message",
                  () -> quickMap("message", message));
    }
  }

  @Override
  public synchronized long getStartReplayId() {
    if (!subscribeParams.isAutomaticReplay()) {
      return getReplayIdFromReplayOption();
    }

    objectStore = this.connection.createStreamingObjectStore(objectStoreManager, lockFactory, schedulerService);

    logger.info("Automatic-Replay is enabled", "Searching for replayId in ObjectStore");
    Optional<Long> replayIdFromObjectStore = getReplayIdFromObjectStore();

    if (replayIdFromObjectStore.isPresent()) {
      return replayIdFromObjectStore.get();
    }

    logger.info("No saved replayId found in ObjectStore", "Getting the replayId based on user selection");
    return getReplayIdFromReplayOption();
  }

  /**
   * A stored lowest failed id wins over the biggest processed id, so the failed event is replayed.
   * Ids already recorded as processed are then skipped in onMessage. Returns empty when neither is
   * stored.
   */
  private Optional<Long> getReplayIdFromObjectStore() {
    String topicName = subscribeParams.getTopic();

    long replayId;

    // try first to load from ObjectStore the lowest failed id

    Optional<Long> lowestFailedReplayId = objectStore.getLowestFailedEventId(topicName);

    if (lowestFailedReplayId.isPresent()) {
      replayId = lowestFailedReplayId.get() - 1;
      logger.info("LowestFailedReplayId found in ObjectStore", String.format("Starting with replayId: %s.", replayId));
    } else {

      // no failed eventId has been stored in ObjectStore
      // get last successfully processed replayId or return empty if none has been stored

      Optional<Long> biggestProcessedEventId = objectStore.getBiggestProcessedEventId(topicName);
      if (!biggestProcessedEventId.isPresent())
        return Optional.empty();
      replayId = biggestProcessedEventId.get();
      logger
          .info("Last known processed replayId found in ObjectStore", String.format("Starting with replayId: %s.", replayId));
    }

    return Optional.of(replayId);
  }

  private long getReplayIdFromReplayOption() {

    logger.debug("Getting replayId from the ReplayOption selected by the user");

    if (ReplayOption.FROM_REPLAY_ID.equals(subscribeParams.getReplayOption())) {
      logger.info("ReplayId has been specified by the user", "Will use what the user entered");
      return getReplayIdEnteredByUser();
    } else {
      logger.info("No specific replayId specified", String.format("Selected ReplayOption: %s.", subscribeParams.getReplayOption()));
      // Every option other than FROM_REPLAY_ID must carry a numeric string value, or parseLong
      // throws.
      return Long.parseLong(subscribeParams.getReplayOption().getValue());
    }
  }

  /**
   * The expression may yield a String or an Integer. A Long or any other type is rejected with
   * "ReplayId must be Integer.".
   */
  private long getReplayIdEnteredByUser() {

    //Evaluating replayId as it can be expression
    Object evaluatedReplayId = expressionManager.evaluate(subscribeParams.getReplayId()).getValue();
    String replayIdString;
    if (evaluatedReplayId instanceof String) {
      replayIdString = (String) evaluatedReplayId;
    } else if (evaluatedReplayId instanceof Integer) {
      replayIdString = Integer.toString((Integer) evaluatedReplayId);
    } else {
      throw new ModuleException("ReplayId must be Integer.", SalesforceErrorType.SOURCE,
                                new SalesforceException("ReplayId must be Integer."));
    }

    long replayId = getReplayIdFromString(replayIdString);
    logger.debug(String.format("User specified replayId: %s.", replayId));
    return replayId;
  }

  public static Long getReplayIdFromString(String value) {
    long replayId;

    try {
      replayId = Long.parseLong(value);
    } catch (NumberFormatException e) {
      throw new ModuleException("ReplayId must be Integer.", SalesforceErrorType.SOURCE, e);
    }
    // The lowest accepted value is -2: "-2" and "-1" pass, "-3" is rejected. Text outside the long
    // range fails earlier as a NumberFormatException.
    if (replayId < -2)
      throw new ModuleException("ReplayId is invalid.", SalesforceErrorType.SOURCE, new SalesforceException("ReplayId is invalid."));
    return replayId;
  }

  /**
   * Always true with automatic replay off. Otherwise true unless the id is in this topic's
   * processed set, and an absent set also means process.
   */
  private boolean isMessageProcessingNeeded(String topicName, Long replayId) {
    if (!subscribeParams.isAutomaticReplay()) {
      return true;
    }

    Optional<TreeSet<Long>> processedEventIds = objectStore.getSuccessfullyProcessedEventIds(topicName);
    return !processedEventIds.isPresent() || !processedEventIds.get().contains(replayId);
  }

}
