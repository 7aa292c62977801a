package org.mule.extension.salesforce.internal.service.streaming;

import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.cometd.bayeux.Channel;
import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSession;

/**
 * The Bayeux "replay" extension: asks for it on handshake, sends the replay id of each channel on subscribe and, while the
 * server supports it, records the replay id of every event received in the client's replay map (so a resubscription starts
 * after the last event); while the client is being forced to resubscribe, events are dropped.
 */
public class SalesforceReplayExtension extends ClientSession.Extension.Adapter {

  private static final String EXTENSION_NAME = "replay";
  private static final String EVENT = "event";
  private static final String REPLAY_ID = "replayId";

  private final ConcurrentMap<String, Long> dataMap;
  private final StreamingClient client;
  private final AtomicBoolean supported = new AtomicBoolean();

  public SalesforceReplayExtension(ConcurrentMap<String, Long> dataMap, StreamingClient client) {
    this.dataMap = dataMap;
    this.client = client;
  }

  @Override
  public boolean rcv(ClientSession session, Message.Mutable message) {
    Object replayId = null;
    Map<String, Object> data = message.getDataAsMap();
    if (data != null && data.get(EVENT) instanceof Map) {
      replayId = ((Map<?, ?>) data.get(EVENT)).get(REPLAY_ID);
    }
    if (supported.get() && replayId instanceof Number) {
      if (client.isForceResubscribe()) {
        return false;
      }
      dataMap.put(message.getChannel(), ((Number) replayId).longValue());
    }
    return true;
  }

  @Override
  public boolean rcvMeta(ClientSession session, Message.Mutable message) {
    if (Channel.META_HANDSHAKE.equals(message.getChannel())) {
      Map<String, Object> ext = message.getExt(false);
      supported.set(ext != null && Boolean.TRUE.equals(ext.get(EXTENSION_NAME)));
    }
    return true;
  }

  @Override
  public boolean sendMeta(ClientSession session, Message.Mutable message) {
    if (Channel.META_HANDSHAKE.equals(message.getChannel())) {
      message.getExt(true).put(EXTENSION_NAME, Boolean.TRUE);
    } else if (Channel.META_SUBSCRIBE.equals(message.getChannel()) && supported.get()) {
      message.getExt(true).put(EXTENSION_NAME, dataMap);
    }
    return true;
  }
}
