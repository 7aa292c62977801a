/*
 * Holds the bindings that BindingsFactory derives from an AsyncAPI model, in three maps keyed by
 * channel path. The getters return the maps themselves, so the factory fills them by calling put
 * on the returned maps. A path that has no supported binding has no entry in the matching map.
 */
package org.mule.extension.async.apikit.internal.bindings;

import java.util.HashMap;
import java.util.Map;

import org.mule.extension.async.apikit.internal.bindings.channel.AsyncChannelBinding;
import org.mule.extension.async.apikit.internal.bindings.message.AsyncMessageBinding;

public class AsyncBindingContext {

  private final Map<String, AsyncChannelBinding> channelBindings = new HashMap<>();
  private final Map<String, AsyncMessageBinding> publishMessageBindings = new HashMap<>();
  private final Map<String, AsyncMessageBinding> subscribeMessageBindings = new HashMap<>();

  public Map<String, AsyncChannelBinding> getChannelBindings() {
    return channelBindings;
  }

  public Map<String, AsyncMessageBinding> getSubscribeMessageBindings() {
    return subscribeMessageBindings;
  }

  public Map<String, AsyncMessageBinding> getPublishMessageBindings() {
    return publishMessageBindings;
  }

}
