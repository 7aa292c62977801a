/*
 * Tracks Salesforce streaming replay IDs as a CometD client extension. On handshake it asks the
 * server for the replay extension and records whether the reply confirms it. Each received data
 * message then updates the last replay ID for its flow and channel. Each later subscribe message
 * carries the stored ID in its ext field. All instances share one static map, keyed by the flow
 * name and the topic without its filter query. setStartReplayId fills only an absent entry, while
 * setReplayIdWithOverwrite always replaces it.
 */
package org.mule.extension.salesforce.internal.service.streaming.replayidtracking;

import static org.mule.extension.helpers.logger.ConnectorLoggerImpl.quickMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.cometd.bayeux.Channel;
import org.cometd.bayeux.Message;
import org.cometd.bayeux.Message.Mutable;
import org.cometd.bayeux.client.ClientSession;
import org.mule.extension.helpers.logger.ConnectorLogger;
import org.mule.extension.helpers.logger.ConnectorLoggerImpl;

/**
 * Extension that takes care of replay tracking Salesforce and provides general methods to get, add and modify the information
 * about the replays.
 *
 */
public class SalesforceReplayExtension implements ClientSession.Extension, ReplayTracker {

  private static final ConnectorLogger logger = ConnectorLoggerImpl.newInstance(SalesforceReplayExtension.class);

  private static final String STARTING_WITH_MESSAGE = "Starting with: ";
  private static final String EXTENSION_NAME = "replay";
  private static final String DATA = "data";
  private static final String EVENT = "event";
  private static final String REPLAY_ID = "replayId";
  /**
   * Static, so every extension instance in the JVM reads and writes the same entries. Example key:
   * flow "my_flow" with channel "/topic/Acc?x=1" gives "myflow_/topic/Acc".
   */
  private static final ConcurrentMap<String, Long> dataMap = new ConcurrentHashMap<>();

  /**
   * Starts false and is set from each handshake reply; both rcv and the subscribe branch of
   * sendMeta do nothing until it is true.
   */
  private final AtomicBoolean supported = new AtomicBoolean();

  private final String flowName;

  public SalesforceReplayExtension(String flowName) {
    this.flowName = flowName;
  }

  @Override
  public boolean rcv(ClientSession session, Mutable message) {
    // Before a handshake reply confirms replay support, data messages pass through with no
    // tracking.
    if (!supported.get()) {
      return true;
    }
    // Walks message → data → event; if any level is missing the result is null and the message
    // passes with no map update.
    Map<String, Object> eventData = getMapFromPath(message, DATA, EVENT);
    Object data = eventData != null ? eventData.get(REPLAY_ID) : null;


    if (data != null) {
      try {
        // Any Number is accepted and stored as a long. A non-numeric replayId is logged, and false
        // is returned so CometD discards the message.
        dataMap.put(getReplayIdMapKey(message.getChannel()), ((Number) data).longValue());
      } catch (ClassCastException e) {
        logger.error("processing replay extension", e, () -> quickMap("message", message));
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean rcvMeta(ClientSession session, Mutable message) {
    if (Channel.META_HANDSHAKE.equals(message.getChannel())) {
      Map<String, Object> ext = message.getExt(false);
      // Reset on every handshake reply, so reconnecting to a server that does not echo replay=true
      // turns tracking off again.
      supported.set(ext != null && Boolean.TRUE.equals(ext.get(EXTENSION_NAME)));
      // This requires the server to have the replay extension plugged on it.
    }
    return true;
  }

  @Override
  public boolean sendMeta(ClientSession session, Mutable message) {
    if (Channel.META_HANDSHAKE.equals(message.getChannel())) {
      // Every handshake asks for the extension; the server's answer is read back in rcvMeta.
      message.getExt(true).put(EXTENSION_NAME, Boolean.TRUE);
    } else if (Channel.META_SUBSCRIBE.equals(message.getChannel()) && supported.get()) {
      // The subscription may carry a filter after '?'. It is stripped so the lookup and the ext
      // entry use the bare topic.
      String channelName = removeFilterFromTopicName((String) message.get(Message.SUBSCRIPTION_FIELD));
      Long startReplayIdForCurrentChannel = dataMap.get(getReplayIdMapKey(channelName));

      // With no stored entry the subscribe goes out without a replay ext.
      if (startReplayIdForCurrentChannel != null) {
        Map<String, Long> startReplayIdMap = new HashMap<>();
        // The ext value maps the channel to its ID, e.g. {"/topic/Acc": 42}.
        startReplayIdMap.put(channelName, startReplayIdForCurrentChannel);
        message.getExt(true).put(EXTENSION_NAME, startReplayIdMap);
      }
    }
    return true;
  }

  @Override
  public void setStartReplayId(String channelName, long replayId) {
    // putIfAbsent is atomic. A value already tracked, for example one updated by rcv, wins over
    // the requested start and is logged as found.
    Long oldValue = dataMap.putIfAbsent(getReplayIdMapKey(channelName), replayId);
    if (oldValue == null) {
      logger.info(String.format("Start replayId for source on flow: \"%s\" and channel: \"%s\" has been set", flowName,
                                channelName),
                  STARTING_WITH_MESSAGE + replayId);
    } else {
      logger.info(String.format("Last replayId for source on flow: \"%s\" and channel: \"%s\" has been found", flowName,
                                channelName),
                  STARTING_WITH_MESSAGE + oldValue);
    }
  }

  @Override
  public void setReplayIdWithOverwrite(String channelName, long replayId) {
    // Unconditional replace; later rcv updates still overwrite this value.
    dataMap.put(getReplayIdMapKey(channelName), replayId);
    logger.info(String.format("Start replayId for source on flow: \"%s\" and channel: \"%s\" has been overwritten", flowName,
                              channelName),
                STARTING_WITH_MESSAGE + replayId);
  }

  @Override
  public Optional<Long> getReplayId(String channelName) {
    return Optional.ofNullable(dataMap.get(getReplayIdMapKey(channelName)));
  }

  private static String removeFilterFromTopicName(String topicName) {
    // "/topic/Acc?x=1" becomes "/topic/Acc"; a name without '?' is returned unchanged.
    return topicName.contains("?") ? topicName.substring(0, topicName.indexOf('?')) : topicName;
  }

  private static Map<String, Object> getMapFromPath(Map<String, Object> map, String... keys) {
    for (String key : keys) {
      // Each step casts the nested value to a map, so a non-map value on the path raises
      // ClassCastException; a missing key ends the walk with null.
      map = map.get(key) != null ? (Map<String, Object>) map.get(key) : null;
      if (map == null) {
        break;
      }
    }
    return map;
  }

  private String getReplayIdMapKey(String channelName) {
    // Underscores are removed from the flow name and the filter from the channel before joining
    // them with "_".
    return String.format("%s_%s", flowName.replace("_", ""), removeFilterFromTopicName(channelName));
  }

}
