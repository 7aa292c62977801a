/*
 * Holds, for each channel name, a queue of received CometD messages and an interrupt flag, behind
 * a singleton. createMessageHolderForStreamingClient must run for a channel before any other
 * per-channel method. Otherwise the map lookup yields null and the call throws
 * NullPointerException. Calling it again replaces the channel's cache, dropping queued messages
 * and resetting the flag. The map is static, so all callers share it.
 */
package org.mule.extension.salesforce.internal.service.streaming.transport;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.cometd.bayeux.Message;
import org.cometd.bayeux.Message.Mutable;

/**
 * Deals with storing bayeux client events internaly. It stores the channelName as key value and a cache holding a queue of
 * CometD {@link Message} as value;
 *
 */
public class BayeuxClientEventsHolder {

  /**
   * Concurrent map so channels can be registered and looked up from different threads.
   */
  private static Map<String, EventsCache> eventsCache = new ConcurrentHashMap<>();

  private BayeuxClientEventsHolder() {
  }

  private static class EventsHolder {

    /**
     * Holder idiom: the instance is built when getInstance first touches this class, and class
     * loading makes that thread-safe.
     */
    private static BayeuxClientEventsHolder holder = new BayeuxClientEventsHolder();
  }


  private class EventsCache {

    /**
     * Lock-free queue so one thread can add batches while another polls.
     */
    private ConcurrentLinkedQueue<Mutable> messages;
    private AtomicBoolean interruptLoop;

    private EventsCache() {
      messages = new ConcurrentLinkedQueue<>();
      interruptLoop = new AtomicBoolean(false);
    }

    public void addAll(List<Mutable> newNessages) {
      messages.addAll(newNessages);
    }

    public Mutable popMessage() {
      // Returns null when the queue is empty.
      return messages.poll();
    }

    public boolean hasMessages() {
      // ConcurrentLinkedQueue.size walks the whole queue, so this costs time linear in the queued
      // count.
      return messages.size() > 0 ? true : false;
    }

    public int size() {
      return messages.size();
    }

    public AtomicBoolean isLoopInterrupted() {
      // Returns the live flag object, so callers see later changes made through
      // setInterruptLoopFlag.
      return interruptLoop;
    }

    public void setInterruptLoopFlag(boolean interruptLoopFlag) {
      interruptLoop.set(interruptLoopFlag);
    }
  }

  public static BayeuxClientEventsHolder getInstance() {
    return EventsHolder.holder;
  }

  public void addMessages(String channelName, List<Mutable> newMessages) {
    eventsCache.get(channelName).addAll(newMessages);
  }

  public Mutable popMessage(String channelName) {
    return eventsCache.get(channelName).popMessage();
  }

  public boolean hasMessages(String channelName) {
    return eventsCache.get(channelName).hasMessages();
  }

  public int size(String channelName) {
    return eventsCache.get(channelName).size();
  }

  public void createMessageHolderForStreamingClient(String channelName) {
    eventsCache.put(channelName, new EventsCache());
  }

  public AtomicBoolean isLoopInterrupted(String channelName) {
    return eventsCache.get(channelName).isLoopInterrupted();
  }

  public void setInterruptLoopFlag(String channelName, boolean interruptLoopFlag) {
    eventsCache.get(channelName).setInterruptLoopFlag(interruptLoopFlag);
  }
}
