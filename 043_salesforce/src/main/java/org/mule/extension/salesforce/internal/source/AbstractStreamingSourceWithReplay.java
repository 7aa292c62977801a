package org.mule.extension.salesforce.internal.source;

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
import org.mule.extension.salesforce.internal.service.streaming.SessionControl;
import org.mule.extension.salesforce.internal.service.streaming.persistence.ObjectStoreKey;
import org.mule.extension.salesforce.internal.service.streaming.persistence.StreamingObjectStore;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.store.ObjectStoreException;
import org.mule.runtime.extension.api.annotation.execution.OnError;
import org.mule.runtime.extension.api.annotation.execution.OnSuccess;
import org.mule.runtime.extension.api.annotation.execution.OnTerminate;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;
import org.mule.runtime.extension.api.runtime.source.SourceCallbackContext;
import org.mule.runtime.extension.api.runtime.source.SourceCompletionCallback;
import org.mule.runtime.extension.api.runtime.source.SourceResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks per-topic replay progress in a StreamingObjectStore: the set of processed replayIds and
 * the lowest failed replayId. With automatic replay on, this state chooses where a restarted
 * subscription begins and which redelivered events are skipped.
 */
public abstract class AbstractStreamingSourceWithReplay extends AbstractStreamingSource
    implements SessionControl, ClientSessionChannel.MessageListener {

  private static final Logger logger = LoggerFactory.getLogger(AbstractStreamingSourceWithReplay.class);
  /**
   * Created in getStartReplayId and cleared in onStop, so onSuccess, onError and onMessage rely on
   * getStartReplayId having run first.
   */
  private StreamingObjectStore objectStore;

  @Override
  public void onStart(SourceCallback<Object, Serializable> sourceCallback) throws MuleException {
    super.onStart(sourceCallback);
  }

  @Override
  public void onStop() {
    super.onStop();
    // Dropping the store forces the next getStartReplayId to create a new one.
    objectStore = null;
  }

  /**
   * Synchronized because the get/modify/upsert sequence on the store must not interleave with
   * another completion for the same topic.
   */
  @OnSuccess
  public synchronized void onSuccess(SourceCallbackContext sourceCallbackContext,
                                     SourceCompletionCallback sourceCompletionCallback) {
    logger.debug("Finished the flow successfully.");

    // Both variables are set only in onMessage for HashMapMessages carrying a replayId, so other
    // messages leave no replay state.
    if (!(sourceCallbackContext.hasVariable("channel") && sourceCallbackContext.hasVariable("replayId"))) {
      logger.debug("OnSuccess - Couldn't find context variables.");
      return;
    }

    try {

      Long replayId = (Long) sourceCallbackContext.getVariable("replayId")
          .orElseThrow(() -> new SalesforceException("ReplyId not found on message"));
      String topicName = (String) sourceCallbackContext.getVariable("channel")
          .orElseThrow(() -> new SalesforceException("Topic Name not found on message"));

      logger.debug("Processing succeeded for replayId = {}, on channel = {}.", replayId, topicName);

      // If replayId is lastFailedReplayId, then delete it.
      Optional<Long> lowestFailedEventId = objectStore.get(ObjectStoreKey.LOWEST_FAILED_EVENT_ID, topicName);
      // Once the lowest failed event succeeds, the marker is removed so a restart falls back to
      // the highest processed id.
      if (lowestFailedEventId.isPresent() && lowestFailedEventId.get().equals(replayId)) {
        objectStore.deleteKey(ObjectStoreKey.LOWEST_FAILED_EVENT_ID, topicName);
        logger.debug("LastFailedReplayId deleted for channel = {}.", topicName);
      }

      // Get the saved processed eventIds and add the new one
      Optional<TreeSet<Long>> savedProcessedEventIds = objectStore.get(ObjectStoreKey.PROCESSED_EVENT_IDS, topicName);
      TreeSet<Long> processedEventIds = savedProcessedEventIds.orElse(new TreeSet<>());
      processedEventIds.add(replayId);

      // Update the processed eventIds list.
      objectStore.upsert(ObjectStoreKey.PROCESSED_EVENT_IDS, topicName, processedEventIds);
      logger.debug("Processed eventIds: {}.", processedEventIds);
    } catch (ObjectStoreException ex) {
      logger.error("An error occurred while updating the ObjectStore in OnSuccess method.", ex);
    } catch (NoSuchElementException ex) {
      logger.error("An error occurred while retrieving context variables in OnSuccess method.", ex);
    }
  }

  /**
   * Synchronized for the same read-modify-write reason as onSuccess.
   */
  @OnError
  public synchronized void onError(SourceCallbackContext sourceCallbackContext,
                                   SourceCompletionCallback sourceCompletionCallback) {
    logger.debug("Finished the flow with error.");

    if (!(sourceCallbackContext.hasVariable("channel") && sourceCallbackContext.hasVariable("replayId"))) {
      logger.debug("OnError - Couldn't find context variables.");
      return;
    }

    try {
      Long replayId = (Long) sourceCallbackContext.getVariable("replayId")
          .orElseThrow(() -> new SalesforceException("ReplayId not found on message"));
      String topicName = (String) sourceCallbackContext.getVariable("channel")
          .orElseThrow(() -> new SalesforceException("Topic Name not found on message"));

      logger.debug("Processing with errors for replayId = {}, on channel = {}.", replayId, topicName);

      // If there is no lastFailedReplayId or if replayId < lowestFailedEventId,
      // update it with the new received value.
      Optional<Long> lowestFailedEventId = objectStore.get(ObjectStoreKey.LOWEST_FAILED_EVENT_ID, topicName);
      // Only the lowest failure is kept. For example, failures 12 then 10 leave 10, and a later
      // failure at 15 changes nothing.
      if (!lowestFailedEventId.isPresent() || replayId < lowestFailedEventId.get()) {

        // Update the lowestFailedEventId.
        objectStore.upsert(ObjectStoreKey.LOWEST_FAILED_EVENT_ID, topicName, replayId);
        logger.debug("LastFailedReplayId updated to: {}.", replayId);

        // Get the saved processed eventIds present on objectStore
        Optional<TreeSet<Long>> savedProcessedEventIds = objectStore.get(ObjectStoreKey.PROCESSED_EVENT_IDS, topicName);

        // If there are any list with processed eventIds present,
        // we need to remove the values lower than or equal to the lowestFailedEventId.
        if (savedProcessedEventIds.isPresent()) {
          // Remove the values lower than or equal to LowestFailedEventId from the processedEventIds list.
          removeElementsLowerThanOrEqualTo(replayId, savedProcessedEventIds.get());
          // Update the processedEventIds list on ObjectStore.
          objectStore.upsert(ObjectStoreKey.PROCESSED_EVENT_IDS, topicName, savedProcessedEventIds.get());
        }
      }

    } catch (ObjectStoreException ex) {
      logger.error("An error occurred while updating the ObjectStore in OnError method.", ex);
    } catch (NoSuchElementException ex) {
      logger.error("An error occurred while retrieving context variables in OnError method.", ex);
    }
  }

  /**
   * Intentionally empty; all replay bookkeeping happens in onSuccess and onError.
   */
  @OnTerminate
  public void onTerminate(SourceResult sourceResult) {

  }

  /**
   * Receives messages from bayeux, converts them to Mule results, then sends them to the
   * sourceCallback for processing.
   *
   * @param channel The channel that the message was sent on
   * @param message The received message from salesforce.
   */
  @Override
  public void onMessage(ClientSessionChannel channel, Message message) {
    logger.debug("Message received: {}.", message);
    Result.Builder<Object, Serializable> replayEventBuilder = Result.builder();

    // Handed to the flow without a context, so the completion callbacks skip it and no
    // deduplication applies.
    if (!(message instanceof HashMapMessage)) {
      Result<Object, Serializable> result = replayEventBuilder.output(message.getData()).build();
      logger.debug("Processing a message that's not HashMapMessage. Message = {}.", message);
      sourceCallback.handle(result);
      return;
    }

    Map<String, Object> salesforceEventData = message.getDataAsMap();

    // Data messages lacking "event.replayId" are logged and dropped, never handed to the flow.
    if (salesforceEventData == null || salesforceEventData.size() == 0 || !salesforceEventData.containsKey("event")
        || !((Map<String, Object>) salesforceEventData.get("event")).containsKey("replayId")) {
      logger.error("The received message does not contain data, event or replayId fields.");
      return;
    }

    Map<String, Object> event = (Map<String, Object>) salesforceEventData.get("event");
    // Going through toString accepts a replayId sent either as a number or as a string.
    Long replayId = Long.parseLong(event.get("replayId").toString());

    SourceCallbackContext context = sourceCallback.createContext();
    context.addVariable("channel", message.getChannel());
    context.addVariable("replayId", replayId);

    Map<String, Object> inboundProperties = new HashMap<>();
    inboundProperties.put("channel", message.getChannel());
    // Event fields are copied after "channel", so an event field with that name replaces the
    // channel value.
    for (Map.Entry<String, Object> entry : event.entrySet()) {
      inboundProperties.put(entry.getKey(), entry.getValue());
    }
    // The output is the "sobject" entry when present, otherwise the whole message.
    replayEventBuilder.output(salesforceEventData.getOrDefault("sobject", message))
        .attributes((Serializable) inboundProperties);

    try {
      // The message is handled only if its replayId is not in the saved processed eventIds list.
      // Otherwise nothing will happen.
      if (isMessageProcessingNeeded(message.getChannel(), replayId)) {
        logger.debug("Message with replayId sent for processing = {}.", replayId);
        sourceCallback.handle(replayEventBuilder.build(), context);
      } else {
        logger.debug("Message with replayId already processed = {}.", replayId);
      }
    } catch (Exception e) {
      logger.error("Failed to process received message.", e);
      // Any failure, including an object store read, is reported to the runtime as a connection
      // exception.
      sourceCallback.onConnectionException(new ConnectionException(e.getMessage(), e));
    }

  }

  @Override
  public synchronized long getStartReplayId() {
    // The store is rebuilt on every call, before any branch, so it exists even when automatic
    // replay is off.
    objectStore = connection.createStreamingObjectStore(objectStoreManager, lockFactory);

    // If automatic replay is disabled, use the repayId from the selected replay option.
    if (!subscribeParams.isAutomaticReplay()) {
      return getReplayIdFromReplayOption();
    }

    logger.info("Automatic-Replay is enabled. Searching for replayId in ObjectStore.");

    try {
      // Get the replayId from objectStore.
      Optional<Long> replayIdFromObjectStore = getReplayIdFromObjectStore();

      // If there is a saved replayId value on ObjectStore, return it
      // Otherwise, use the selected replay option.
      if (replayIdFromObjectStore.isPresent()) {
        return replayIdFromObjectStore.get();
      } else {
        logger.info("No saved replayId found in ObjectStore.");
        return getReplayIdFromReplayOption();
      }
    } catch (ObjectStoreException e) {
      logger.error("Exception occurred while operations were performed on the object store.", e);
      // A failing store does not block the subscription; the configured replay option is used
      // instead.
      return getReplayIdFromReplayOption();
    }
  }


  /**
   * Returns empty only when the topic has neither a failed marker nor a processed set.
   */
  private Optional<Long> getReplayIdFromObjectStore() throws ObjectStoreException {
    String topicName = subscribeParams.getTopic();
    long replayId;

    // Get the lowestFailedEventId, if any.
    Optional<Long> lowestFailedReplayId = objectStore.get(ObjectStoreKey.LOWEST_FAILED_EVENT_ID, topicName);
    // A recorded failure takes precedence over progress made after it.
    if (lowestFailedReplayId.isPresent()) {
      replayId = lowestFailedReplayId.get() - 1;
      logger.info("LowestFailedReplayId found in ObjectStore. Starting with: {}.", replayId);
    } else {
      // If there is no lowestFailedEventId value on ObjectStore, the replayId will be the last item from the processedEventIds
      // list.
      Optional<TreeSet<Long>> processedIds = objectStore.get(ObjectStoreKey.PROCESSED_EVENT_IDS, topicName);
      if (!processedIds.isPresent()) {
        return Optional.empty();
      }

      // This is the highest processed id; last() throws NoSuchElementException if the saved set is
      // empty.
      replayId = processedIds.get().last();
      logger.info("Last known processed replayId found in ObjectStore. Starting with: {}.", replayId);
    }

    return Optional.of(replayId);
  }

  private long getReplayIdFromReplayOption() {
    logger.info("Getting replayId from the ReplayOption selected by the user.");

    if (ReplayOption.FROM_REPLAY_ID.equals(subscribeParams.getReplayOption())) {
      logger.info("ReplayId specified by user.");
      return getReplayIdEnteredByUser();
    } else {
      logger.info("Selected ReplayOption: {}.", subscribeParams.getReplayOption());
      // For every option except FROM_REPLAY_ID, the option's own value string is parsed as the
      // replayId.
      return Long.parseLong(subscribeParams.getReplayOption().getValue());
    }

  }

  private long getReplayIdEnteredByUser() {
    String replayIdString = null;

    // The evaluated replayId may be either a String or an Integer.
    Object evaluatedReplayId = expressionManager.evaluate(subscribeParams.getReplayId()).getValue();
    if (evaluatedReplayId instanceof String) {
      replayIdString = (String) evaluatedReplayId;
    } else if (evaluatedReplayId instanceof Integer) {
      replayIdString = Integer.toString((Integer) evaluatedReplayId);
    } else {
      throw new ModuleException("ReplayId must be Integer.", SalesforceErrorType.SOURCE, new SalesforceException("ReplayId must be Integer."));
    }

    // Final checks
    long replayId = getReplayIdFromString(replayIdString);

    logger.info("User specified replayId: {}.", replayId);

    return replayId;
  }

  /**
   * Parses and range-checks a replayId. "15" and "-2" pass, "-3" is rejected as invalid, and "abc"
   * or null is rejected as non-integer.
   */
  public static Long getReplayIdFromString(final String value) throws ModuleException {
    long replayId;

    try {
      replayId = Long.parseLong(value);
    } catch (NumberFormatException e) {
      throw new ModuleException("ReplayId must be Integer.", SalesforceErrorType.SOURCE, e);
    }

    if (replayId < -2L) {
      throw new ModuleException("ReplayId is invalid.", SalesforceErrorType.SOURCE, new SalesforceException("ReplayId is invalid."));
    }

    return replayId;
  }

  /**
   * Deduplication applies only with automatic replay, and only against ids not yet pruned by
   * onError.
   */
  private boolean isMessageProcessingNeeded(String topicName, Long replayId) throws ObjectStoreException {
    // If Automatic-Replay is disabled then every message is a new message.
    // Process the message.
    if (!subscribeParams.isAutomaticReplay()) {
      return true;
    }
    // Get the list of saved processed eventIds present on objectstore.
    Optional<TreeSet<Long>> processedEventIds = objectStore.get(ObjectStoreKey.PROCESSED_EVENT_IDS, topicName);

    // If there were not found processed event IDs, or if the replayId was not found on the list of processed event IDs, return
    // true.
    return (!processedEventIds.isPresent() || !processedEventIds.get().contains(replayId));
  }

  private static void removeElementsLowerThanOrEqualTo(Long value, TreeSet<Long> targetSet) {
    // headSet with inclusive=true is a view, so clearing it removes those ids from targetSet. For
    // example, {5, 7, 11} with value 8 becomes {11}.
    targetSet.headSet(value, true).clear();
  }

}
