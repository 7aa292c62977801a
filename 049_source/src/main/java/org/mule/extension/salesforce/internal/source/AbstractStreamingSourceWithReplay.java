/*
 * Runs a Salesforce streaming listener. It subscribes through a streaming client from a chosen
 * replay id, turns each received Bayeux message into a flow result, and can record per-topic
 * outcomes in a streaming object store. onStart gets and validates the connection, creates the
 * object store when the subscribe params require it, builds the client, drains messages cached in
 * memory, can check the daily event limits, and then starts the client with getStartReplayId.
 * onMessage puts the channel and replayId into the callback context, and onSuccess and onError
 * read them back to update the highest processed id and the set of failed ids. getStartReplayId
 * and isMessageProcessingNeeded later read those records to decide where to resume and which
 * redelivered events to skip.
 */
package org.mule.extension.salesforce.internal.source;

import static java.lang.Long.parseLong;
import static java.lang.String.format;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.mule.extension.helpers.logger.ConnectorLogger.TraceKeywords.ENTERING;
import static org.mule.extension.helpers.logger.ConnectorLoggerImpl.quickMap;
import static org.mule.extension.salesforce.api.stream.ReplayOption.ALL;
import static org.mule.extension.salesforce.internal.error.SalesforceErrorType.LIMIT_EXCEEDED;
import static org.mule.extension.salesforce.internal.error.SalesforceErrorType.SOURCE;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeSet;

import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.bayeux.client.ClientSessionChannel.MessageListener;
import org.cometd.common.HashMapMessage;
import org.mule.extension.helpers.logger.ConnectorLogger;
import org.mule.extension.helpers.logger.ConnectorLoggerImpl;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.ForceWSCConnection;
import org.mule.extension.salesforce.internal.error.exception.service.SalesforceException;
import org.mule.extension.salesforce.internal.service.streaming.SessionControl;
import org.mule.extension.salesforce.internal.service.streaming.StreamingClient;
import org.mule.extension.salesforce.internal.service.streaming.persistence.StreamingObjectStore;
import org.mule.extension.salesforce.internal.service.streaming.transport.BayeuxClientEventsHolder;
import org.mule.extension.salesforce.internal.service.transport.transformer.JsonInputStreamToMap;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.extension.api.annotation.execution.OnError;
import org.mule.runtime.extension.api.annotation.execution.OnSuccess;
import org.mule.runtime.extension.api.annotation.execution.OnTerminate;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;
import org.mule.runtime.extension.api.runtime.source.SourceCallbackContext;
import org.mule.runtime.extension.api.runtime.source.SourceResult;
import org.mule.runtime.http.api.HttpConstants.Method;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;

/**
 * Abstract Salesforce real time listener with replay support. Listens to real time events in Salesforce using the streaming
 * client.
 */
public abstract class AbstractStreamingSourceWithReplay extends AbstractStreamingSource
    implements SessionControl, MessageListener {

  private static final ConnectorLogger logger = ConnectorLoggerImpl.newInstance(AbstractStreamingSourceWithReplay.class);
  private static final String STARTING_WITH_REPLAY_ID_MESSAGE = "Starting with replayId: %s.";
  /**
   * Names both the context variable set in onMessage and read in onSuccess/onError, and the key
   * read from the event map of each message.
   */
  private static final String REPLAY_ID = "replayId";
  private static final String CHANNEL = "channel";

  /**
   * Created in onStart only when the subscribe params require object store interaction, and
   * otherwise left null; the post-processing handlers and isMessageProcessingNeeded check that
   * flag before using it.
   */
  private StreamingObjectStore objectStore;
  /**
   * Replay id of the last cached message handed to onMessage by processExistingMessages; while
   * caching is enabled and this is set, getStartReplayId returns it ahead of any other source.
   */
  private Long replayIdFromCache;

  /**
   * When true, onStart drains BayeuxClientEventsHolder before subscribing, onStop raises that
   * holder's interrupt flag for the topic, and the flag is passed on to the streaming client.
   */
  @Parameter
  @Placement(tab = "Advanced", order = 1)
  @Optional
  @Summary("When processing flow is slow cache events in memory to reduce quota consumption")
  private boolean cacheEventsInMemory;

  /**
   * Start the source.
   *
   * @param sourceCallback The callback to notify the source events.
   * @throws MuleException Standard mule {@link MuleException}.
   */
  @Override
  public void onStart(SourceCallback<Object, Serializable> sourceCallback) throws MuleException {
    logger.debug("Starting the source with replay");
    // The callback and params are stored first because createStreamingClient,
    // processExistingMessages, onMessage and getStartReplayId all read these fields.
    this.sourceCallback = sourceCallback;
    this.subscribeParams = getSubscribeParams();

    connection = (ForceWSCConnection) connectionProvider.connect();
    logger.info("Connection has been obtained", "Logging hash and sessionId",
                () -> quickMap("connection", connection, "sessionId", connection.getSessionId()));

    // Any failure while validating the session is rethrown as a ConnectionException carrying the
    // connection, so startup fails as a connectivity error.
    try {
      validateSession();
      logger.debug("Connection successfully validated at source startup", () -> quickMap("connection", connection));
    } catch (Exception e) {
      logger.error("validating the obtained connection at source startup", e, () -> quickMap("connection", connection));
      throw new ConnectionException(e, connection);
    }

    if (subscribeParams.isObjectStoreInteractionRequired()) {
      objectStore = connection.createStreamingObjectStore(this);
    }

    // The client must exist before processExistingMessages runs, because the drain loop reads the
    // channel name from it.
    streamingClient = createStreamingClient();

    // Draining the cached events comes before the replay id is resolved, so replayIdFromCache
    // already holds the last drained id when getStartReplayId runs.
    processExistingMessages();
    if (throwExceptionWhenOrganizationDailyLimitExceeded) {
      // The limits endpoint is built from the connection's base URL and API version and read with
      // a 5-second timeout.
      String endpoint = connection.getBaseUrl() + "/services/data/v" + connection.getApiVersion() + "/limits";
      HttpResponse limitsResponse =
          connection.send(endpoint, Method.GET, null, getDefaultHttpHeaders(), null, new ReadTimeoutParams(5, SECONDS));
      // Each remaining count is compared with the Double 0.0, so the limit check fires only when
      // the parsed counter equals that value.
      Map<String, Object> responseAsMap =
          new JsonInputStreamToMap().transform(limitsResponse.getEntity().getContent());
      // && binds tighter than ||, so the durable-events check applies only to "/topic/" channels,
      // and the generic-events check only to the other channels.
      if (subscribeParams.getTopic().startsWith("/topic/")
          && ((Map<String, Object>) responseAsMap.get("DailyDurableStreamingApiEvents")).get("Remaining").equals(0.0)

          // New Durable Streaming API resources limit.
          || !subscribeParams.getTopic().startsWith("/topic/")
              && ((Map<String, Object>) responseAsMap.get("DailyDurableGenericStreamingApiEvents")).get("Remaining").equals(0.0)) {
        // Throwing here stops onStart before the streaming client is started, so no subscription
        // is made.
        throw new ModuleException("Organization total events daily limit exceeded", LIMIT_EXCEEDED);
      }
    }

    long replayId = getStartReplayId();
    logger.info("Starting StreamingClient", "Start replayId from source config = " + replayId);
    streamingClient.start(replayId);

    logger.debug("The source onStart() method has finished", () -> quickMap("connection", connection, "source", this));
  }

  /**
   * Stop the source.
   */
  @Override
  public void onStop() {
    logger.debug("Stopping the source with replay");
    // Raises the holder's interrupt flag for the topic before the parent stops the source, so a
    // drain loop that checks the flag ends on its next pass.
    if (cacheEventsInMemory) {
      BayeuxClientEventsHolder.getInstance().setInterruptLoopFlag(subscribeParams.getTopic(), true);
    }
    super.onStop();

    if (subscribeParams.isObjectStoreInteractionRequired()) {
      super.connection.unlinkStreamingObjectStore(this);
    }
  }

  /**
   * When caching is enabled, pops cached messages for the client's channel one at a time until the
   * holder is empty or the interrupt flag is set. Only messages whose channel equals the
   * subscribed topic and whose data holds event.replayId go to onMessage; any other popped message
   * is dropped. Each delivered message overwrites replayIdFromCache, so cached ids 10, 11 and 12
   * leave it at 12.
   */
  protected void processExistingMessages() {
    if (cacheEventsInMemory) {
      // Clears any interrupt flag left by an earlier onStop, which would otherwise end this drain
      // before it begins.
      BayeuxClientEventsHolder.getInstance().setInterruptLoopFlag(subscribeParams.getTopic(), false);
      if (BayeuxClientEventsHolder.getInstance().hasMessages(streamingClient.getChannelName())) {

        logger.debug(format("Before subscribing process events cached in-memory for channel %s - %s events",
                            streamingClient.getChannelName(),
                            BayeuxClientEventsHolder.getInstance().size(streamingClient.getChannelName())));

        while (BayeuxClientEventsHolder.getInstance().hasMessages(streamingClient.getChannelName())
            && !BayeuxClientEventsHolder.getInstance().isLoopInterrupted(streamingClient.getChannelName()).get()) {
          Message.Mutable message = BayeuxClientEventsHolder.getInstance().popMessage(streamingClient.getChannelName());
          if (getSubscribeParams().getTopic().equals(message.getChannel())) {
            Map<String, Object> salesforceEventData = message.getDataAsMap();
            if (salesforceEventData != null && salesforceEventData.size() != 0 &&
                salesforceEventData.containsKey("event") &&
                ((Map<String, Object>) salesforceEventData.get("event")).containsKey("replayId")) {
              // The id is recorded before delivery, so it advances even when handling that message
              // fails inside onMessage.
              replayIdFromCache =
                  Long.parseLong((((Map<String, Object>) message.getDataAsMap().get("event")).get("replayId")).toString());
              // The channel argument is null here; onMessage takes the channel from the message
              // itself.
              onMessage(null, message);
            }
          }
        }
      }
    }
  }

  /**
   * Perform the replayId commit for the successfully processed events: removes the replayId from the failed list and records
   * it as the highest processed one when it is bigger than the stored one.
   *
   * @param sourceCallbackContext The source callback context.
   */
  @OnSuccess
  public synchronized void onSuccess(SourceCallbackContext sourceCallbackContext) {
    logger.debug("Finished the flow successfully");

    // Returns early when no object store is in use or the context has lost its variables.
    if (!isPostProcessingEventStorageNeeded(sourceCallbackContext, "(onSuccess)")) {
      return;
    }

    try {
      // Both lookups are guarded by isPostProcessingEventStorageNeeded; any exception below is
      // only logged, so the flow's outcome is not changed by a storage failure.
      Long replayId = (Long) sourceCallbackContext.getVariable(REPLAY_ID).orElseThrow(() -> new SalesforceException(
                                                                                                                     "ReplyId not found on message"));
      String topicName = (String) sourceCallbackContext.getVariable(CHANNEL)
          .orElseThrow(() -> new SalesforceException("Topic Name not found on message"));

      logger.debug("Processing succeeded", () -> quickMap(REPLAY_ID, replayId, CHANNEL, topicName));

      // A success for an id that failed before removes it from the failed set, so a restart no
      // longer resumes just before that id.
      boolean isDeletedFromFailedList = objectStore.deleteFailedEventId(topicName, replayId);
      if (isDeletedFromFailedList) {
        logger.debug("Failed replay Id deleted from list", () -> quickMap(REPLAY_ID, replayId, CHANNEL, topicName));
      }

      java.util.Optional<Long> highestProcessedEventId = objectStore.getHighestProcessedEventId(topicName);
      // The highest processed id only grows: with 12 stored, a success for 9 leaves 12 and a
      // success for 15 stores 15. Both handlers are synchronized, so this read-compare-write does
      // not interleave with itself or with onError on the same source.
      if (!highestProcessedEventId.isPresent() || highestProcessedEventId.get() < replayId) {
        logger.debug("Adding current processedEventId to the list", () -> quickMap(REPLAY_ID, replayId));
        objectStore.addHighestProcessedEventId(topicName, replayId);
      }

    } catch (NoSuchElementException ex) {
      logger.error("retrieving context variables in OnSuccess method", ex);
    } catch (Exception ex) {
      logger.error("updating the lowestFailedEventId in the storage layer", ex);
    }
  }

  /**
   * Perform the replayId commit for the events whose processing had errors.
   *
   * @param sourceCallbackContext The source callback context.
   */
  @OnError
  public synchronized void onError(SourceCallbackContext sourceCallbackContext) {
    logger.debug("Finished the flow with error");

    if (!isPostProcessingEventStorageNeeded(sourceCallbackContext, "(onError)")) {
      return;
    }

    try {
      Long replayId = (Long) sourceCallbackContext.getVariable(REPLAY_ID)
          .orElseThrow(() -> new SalesforceException("ReplayId not found on message"));
      String topicName = (String) sourceCallbackContext.getVariable(CHANNEL)
          .orElseThrow(() -> new SalesforceException("Topic Name not found on message"));

      logger.debug("Processing with errors", () -> quickMap(REPLAY_ID, replayId, CHANNEL, topicName));

      // Only the failed set changes here; the highest processed id stays as it is, so a redelivery
      // of this id still passes isMessageProcessingNeeded.
      objectStore.addFailedEventId(topicName, replayId);

      logger.debug("Failed replay Id saved", () -> quickMap("failedEventId", replayId));
    } catch (NoSuchElementException ex) {
      logger.error("retrieving context variables in OnError method.", ex);
    } catch (Exception ex) {
      logger.error("updating the lowestFailedEventId in the storage layer", ex);
    }
  }

  /**
   * Returns true only when object store interaction is required and the context holds both
   * variables; onMessage sets them under that same flag, so a missing variable means the context
   * lost them, and a warning is logged.
   */
  private boolean isPostProcessingEventStorageNeeded(SourceCallbackContext sourceCallbackContext, String handlerName) {
    if (!subscribeParams.isObjectStoreInteractionRequired()) {
      return false;
    }

    if (sourceCallbackContext.hasVariable(CHANNEL) && sourceCallbackContext.hasVariable(REPLAY_ID)) {
      return true;
    }

    logger.warn(format("find context variables %s", handlerName),
                "context variables might not have been set or have been lost",
                "the replayId will not be registered in ObjectStore");
    return false;
  }

  /**
   * Function called after the execution context is completed. Nothing is executed here.
   *
   * @param result The result of the flow execution.
   */
  @OnTerminate
  public void onTerminate(SourceResult result) {
    logger.trace(ENTERING, "onTerminate method - nothing to execute");
  }

  /**
   * Called by the streaming client when a message is received.
   *
   * @param channel Channel that is receiving the message.
   * @param message Message received on the Bayeux protocol.
   */
  @Override
  public void onMessage(ClientSessionChannel channel, final Message message) {
    logger.debug("Message received", () -> quickMap("message", message));

    Result.Builder<Object, Serializable> replayEventBuilder = Result.builder();
    // A message that is not a HashMapMessage is handed to the flow as raw data, with no
    // attributes, no context and no duplicate check.
    if (!(message instanceof HashMapMessage)) {
      Result<Object, Serializable> result = replayEventBuilder.output(message.getData()).build();
      logger.debug("Processing a message that's not HashMapMessage", () -> quickMap("message", message));
      sourceCallback.handle(result);
      return;
    }

    Map<String, Object> salesforceEventData = message.getDataAsMap();
    // Messages without data, an event map or an event replayId are dropped with a warning and
    // never reach the flow.
    if (salesforceEventData == null || salesforceEventData.size() == 0 ||
        !salesforceEventData.containsKey("event") ||
        !((Map<String, Object>) salesforceEventData.get("event")).containsKey("replayId")) {
      logger.warn("send the message for processing",
                  "one or more key fields of the message (data, event or replayId) is missing", "skipping this message",
                  () -> quickMap("message", message));
      return;
    }

    Map<String, Object> event = (Map<String, Object>) salesforceEventData.get("event");
    // The id goes through its string form, so an Integer 42 and a String "42" both give 42L.
    Long replayId = Long.parseLong(event.get(REPLAY_ID).toString());
    SourceCallbackContext context = null;

    // A context is created only when outcomes are stored; otherwise it stays null and the result
    // is handled without one.
    if (subscribeParams.isObjectStoreInteractionRequired()) {
      context = sourceCallback.createContext();
      context.addVariable(CHANNEL, message.getChannel());
      context.addVariable(REPLAY_ID, replayId);
    }

    // The attributes hold the channel and then every event entry, so an event key named channel
    // would replace the message channel.
    Map<String, Object> inboundProperties = new HashMap<>();
    inboundProperties.put("channel", message.getChannel());
    for (Map.Entry<String, Object> entry : event.entrySet()) {
      inboundProperties.put(entry.getKey(), entry.getValue());
    }
    // The output is the sobject entry of the data when present, and otherwise the whole message.
    replayEventBuilder.output(salesforceEventData.getOrDefault("sobject", message)).attributes((Serializable) inboundProperties);

    boolean isProcessingNeeded = true;

    // If this check throws, isProcessingNeeded keeps its initial true value, so the event is
    // delivered rather than lost, at the cost of a possible duplicate.
    try {
      isProcessingNeeded = isMessageProcessingNeeded(message.getChannel(), replayId);
    } catch (Exception ex) {
      logger.warn("find out if message processing is needed", "an exception has occurred",
                  "Will send the message to the flow to avoid data loss", ex,
                  () -> quickMap(REPLAY_ID, replayId, CHANNEL, message.getChannel(), "message", message));
    }

    if (isProcessingNeeded) {
      logger.debug("Message sent for processing", () -> quickMap("message", message, REPLAY_ID, replayId));
      try {
        if (subscribeParams.isObjectStoreInteractionRequired()) {
          sourceCallback.handle(replayEventBuilder.build(), context);
        } else {
          sourceCallback.handle(replayEventBuilder.build());
        }
      } catch (Exception ex) {
        logger.error("processing the received message", ex);
        // A failure inside the handle call is reported to the runtime as a connection exception.
        sourceCallback.onConnectionException(new ConnectionException(ex.getMessage(), ex));
      }
    } else {
      logger.debug("Message already processed", () -> quickMap("message", message, REPLAY_ID, replayId));
    }
  }

  @Override
  protected StreamingClient createStreamingClient() {
    // This source is passed twice: once as the session control and once as the message listener
    // that receives events.
    return connection.createStreamingClient(this, subscribeParams, this, componentLocation.getLocation(), cacheEventsInMemory);
  }

  /**
   * Gets the Replay ID to be used in the {@link StreamingClient} subscription with the Salesforce platform.
   * 
   * @return A {@code Long} Replay ID to be used in the on start.
   */
  @Override
  public synchronized long getStartReplayId() {
    // The order of precedence is: the id from the cache drain, then the user's replay option when
    // automatic replay is off, then the object store, then the replay option again.
    if (cacheEventsInMemory && replayIdFromCache != null) {
      return replayIdFromCache;
    }

    if (!subscribeParams.isAutomaticReplay()) {
      return getReplayIdFromReplayOption();
    }

    logger.info("Automatic-Replay is enabled", "Searching for replayId in ObjectStore");
    java.util.Optional<Long> replayIdFromObjectStore = getReplayIdFromObjectStore();
    if (replayIdFromObjectStore.isPresent()) {
      return replayIdFromObjectStore.get();
    }

    logger.info("No saved replayId found in ObjectStore", "Getting the replayId based on user selection");
    return getReplayIdFromReplayOption();
  }

  private java.util.Optional<Long> getReplayIdFromObjectStore() {
    String topicName = subscribeParams.getTopic();

    // The lowest failed id wins over the highest processed one. Failed {5, 9} with highest 12
    // resumes just before 5, and redelivered ids 5–12 are filtered by isMessageProcessingNeeded
    // unless they failed.
    java.util.Optional<Long> lowestFailedReplayId = objectStore.getLowestFailedEventId(topicName);
    if (lowestFailedReplayId.isPresent()) {
      // With a lowest failed id of 5 this returns 4.
      long replayId = lowestFailedReplayId.get() - 1;
      logger.info("LowestFailedReplayId found in ObjectStore", format(STARTING_WITH_REPLAY_ID_MESSAGE, replayId));
      return java.util.Optional.of(replayId);
    }

    java.util.Optional<Long> highestReceivedEventId = objectStore.getHighestProcessedEventId(topicName);
    if (highestReceivedEventId.isPresent()) {
      // The highest processed id is used as-is, not incremented, so a stored 12 resumes from 12.
      long replayId = highestReceivedEventId.get();
      logger.info("Last known processed replayId found in ObjectStore", format(STARTING_WITH_REPLAY_ID_MESSAGE, replayId));
      return java.util.Optional.of(replayId);
    }
    return java.util.Optional.empty();
  }

  /**
   * Returns the larger of the last failed id and the highest processed id. For example, failed {5,
   * 9} with highest 7 gives 9, failed {5, 9} with no highest gives 9, no failed set gives the
   * highest, and neither gives empty, which the caller maps to ALL. Unlike
   * getReplayIdFromObjectStore, this never resumes from the lowest failed id.
   */
  private java.util.Optional<Long> getStartReplayIdForResumeLatestOnly() {
    java.util.Optional<TreeSet<Long>> failedEventIds = objectStore.getFailedEventIds(subscribeParams.getTopic());
    java.util.Optional<Long> highestReceivedEventId = objectStore.getHighestProcessedEventId(subscribeParams.getTopic());
    java.util.Optional<Long> result;

    if (failedEventIds.isPresent()) {
      TreeSet<Long> failedEventIdsSet = failedEventIds.get();
      result = highestReceivedEventId.map(p -> java.util.Optional.of(Math.max(failedEventIdsSet.last(), p)))
          .orElseGet(() -> java.util.Optional.ofNullable(failedEventIdsSet.last()));
    } else {
      result = highestReceivedEventId;
    }

    result.ifPresent(p -> logger.info("Last known received replayId found in ObjectStore",
                                      format(STARTING_WITH_REPLAY_ID_MESSAGE, result.get())));
    if (!result.isPresent()) {
      logger.info("Last known replayId not found in ObjectStore", "Starting with ReplayOption ALL");
    }

    return result;
  }

  private long getReplayIdFromReplayOption() {
    logger.debug("Getting replayId from the ReplayOption selected by the user");
    // FROM_LAST_REPLAY_ID reads the object store, FROM_REPLAY_ID evaluates the user's expression,
    // and any other option parses its own value string as the id.
    switch (subscribeParams.getReplayOption()) {
      case FROM_LAST_REPLAY_ID:
        logger.info("Starting from last known replay id", "Will check ObjectStore");
        return getStartReplayIdForResumeLatestOnly().orElseGet(() -> parseLong(ALL.getValue()));

      case FROM_REPLAY_ID:
        logger.info("ReplayId has been specified by the user", "Will use what the user entered");
        return getReplayIdEnteredByUser();

      default:
        logger.info("No specific replayId specified", format("Selected ReplayOption: %s", subscribeParams.getReplayOption()));
        return parseLong(subscribeParams.getReplayOption().getValue());
    }
  }

  /**
   * Evaluates the user's replay id expression and accepts only a String or an Integer result; any
   * other type, such as a Long, is rejected. An Integer 100 becomes "100" and then 100.
   */
  private long getReplayIdEnteredByUser() {
    Object evaluatedReplayId = expressionManager.evaluate(subscribeParams.getReplayId()).getValue();

    String replayIdString;
    if (evaluatedReplayId instanceof String) {
      replayIdString = (String) evaluatedReplayId;
    } else if (evaluatedReplayId instanceof Integer) {
      replayIdString = Integer.toString((Integer) evaluatedReplayId);
    } else {
      throw new ModuleException("ReplayId must be Integer.", SOURCE, new SalesforceException("ReplayId must be Integer."));
    }

    long replayId = getReplayIdFromString(replayIdString);
    logger.debug(format("User specified replayId: %s", replayId));
    return replayId;
  }

  /**
   * Parses the text as a long and rejects anything below -2: "-1" and "-2" are accepted, "-3" is
   * rejected as invalid, and "abc" is rejected with the NumberFormatException as the cause.
   */
  public static Long getReplayIdFromString(String value) {
    long replayId;
    try {
      replayId = parseLong(value);
    } catch (NumberFormatException e) {
      throw new ModuleException("ReplayId must be Integer.", SOURCE, e);
    }

    if (replayId < -2) {
      throw new ModuleException("ReplayId is invalid.", SOURCE, new SalesforceException("ReplayId is invalid."));
    }

    return replayId;
  }

  /**
   * Decides whether a redelivered event is skipped. The event is always processed when no store is
   * in use, when no highest processed id exists, or when its id is newer. At or below the highest
   * it is processed only if it is in the failed set. With highest 12 and failed {9}, ids 13 and 9
   * are processed and 10 is skipped.
   */
  private boolean isMessageProcessingNeeded(String topicName, Long messageReplayId) {
    if (!subscribeParams.isObjectStoreInteractionRequired()) {
      return true;
    }

    java.util.Optional<Long> lastReceivedEventId = objectStore.getHighestProcessedEventId(topicName);
    if (!lastReceivedEventId.isPresent()) {
      return true;
    }

    if (messageReplayId > lastReceivedEventId.get()) {
      return true;
    }

    java.util.Optional<TreeSet<Long>> failedEventIds = objectStore.getFailedEventIds(topicName);
    return failedEventIds.isPresent() && failedEventIds.get().contains(messageReplayId);
  }
}
