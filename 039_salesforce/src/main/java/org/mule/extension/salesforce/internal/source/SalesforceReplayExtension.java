package org.mule.extension.salesforce.internal.source;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.cometd.bayeux.Channel;
import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSession;
import org.mule.extension.salesforce.internal.service.connection.bayeux.SalesforceBayeuxClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bayeux client extension that enables the Salesforce replay feature and keeps track
 * of the last replay id received on each channel.
 *
 * The tracked replay ids are sent with every subscribe request once the server has
 * announced replay support during the handshake.
 *
 */
public class SalesforceReplayExtension extends ClientSession.Extension.Adapter {

  private final static Logger logger = LoggerFactory.getLogger(SalesforceReplayExtension.class);

  private static final String EXTENSION_NAME = "replay";
  private static final String DATA = "data";
  private static final String EVENT = "event";
  private static final String REPLAY_ID = "replayId";
  private SalesforceBayeuxClient client;
  /**
   * Map of events where the key is the event channel name and the value is
   * the replay id for that given channel
   */
  private final ConcurrentMap<String, Long> dataMap = new ConcurrentHashMap<String, Long>();

  public ConcurrentMap<String, Long> getDataMap() {
    return dataMap;
  }

  private final AtomicBoolean supported = new AtomicBoolean();

  public SalesforceReplayExtension(Map<String, Long> dataMap) {
    this.dataMap.putAll(dataMap);
  }

  public SalesforceReplayExtension(Map<String, Long> dataMap, SalesforceBayeuxClient client) {
    this.dataMap.putAll(dataMap);
    this.client = client;
  }

  private Map<String, Object> getMapFromPath(Map<String, Object> map, String... keys) {
    for (String key : keys) {

      map = map.get(key) != null ? (Map<String, Object>) map.get(key) : null;
      if (map == null) {
        break;
      }
    }
    return map;
  }

  @Override
  public boolean rcv(ClientSession session, Message.Mutable message) {
    final Map<String, Object> eventData = getMapFromPath(message, DATA, EVENT);
    Long data = eventData != null ? ((Long) eventData.get(REPLAY_ID)) : null;
    if (supported.get() && data != null) {
      try {
        if (!this.client.isForceResubscribe()) {
          dataMap.put(message.getChannel(), data);
        } else {
          return false;
        }
      } catch (ClassCastException e) {
        logger.error("Exception occurred while processing replay extension.", e);
        return false;
      }

    }
    return true;
  }

  @Override
  public boolean rcvMeta(ClientSession session, Message.Mutable message) {
    if (message.getChannel().equals(Channel.META_HANDSHAKE)) {
      @SuppressWarnings("unchecked")
      Map<String, Object> ext = message.getExt(false);
      supported.set(ext != null && Boolean.TRUE.equals(ext.get(EXTENSION_NAME)));
    }
    return true;
  }

  @Override
  public boolean sendMeta(ClientSession session, Message.Mutable message) {
    if (message.getChannel().equals(Channel.META_HANDSHAKE)) {
      message.getExt(true).put(EXTENSION_NAME, Boolean.TRUE);
    } else if (message.getChannel().equals(Channel.META_SUBSCRIBE)) {
      if (supported.get()) {
        // Server announced support for the replay extension.
        message.getExt(true).put(EXTENSION_NAME, dataMap);
      }
    }
    return true;
  }


}
