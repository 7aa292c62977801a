/*
 * Collects the bindings that apply to one channel name when publishing or subscribing, reading
 * them from the binding context held by the config's bindings factory. Channel bindings come from
 * one map shared by both directions, while message bindings come from separate publish and
 * subscribe maps. The subscriber path also records the binding's channel name against the API
 * channel in the config's channel-based registry.
 */
package org.mule.extension.async.apikit.internal.bindings.utils;

import amf.apicontract.client.platform.model.domain.Operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.mule.extension.async.apikit.internal.AsyncConfig;
import org.mule.extension.async.apikit.internal.bindings.AsyncBinding;
import org.mule.extension.async.apikit.internal.bindings.channel.AsyncChannelBinding;
import org.mule.extension.async.apikit.internal.bindings.message.AsyncMessageBinding;

public class BindingUtils {

  public static List<AsyncBinding> updatePublisherAsyncBindings(AsyncConfig config, String channelName) {
    List<AsyncBinding> asyncBindings = new ArrayList<>();

    Map<String, AsyncChannelBinding> asyncChannelBindingsMap = config.getBindingsFactory().getAsyncBindingContext()
        .getChannelBindings();

    // A channel with no entry in a map adds nothing, so the result may be empty; when both entries
    // exist, the channel binding comes first.
    if (asyncChannelBindingsMap.containsKey(channelName)) {
      asyncBindings.add(asyncChannelBindingsMap.get(channelName));
    }

    Map<String, AsyncMessageBinding> asyncMessageBindingMap = config.getBindingsFactory().getAsyncBindingContext()
        .getPublishMessageBindings();

    if (asyncMessageBindingMap.containsKey(channelName)) {
      asyncBindings.add(asyncMessageBindingMap.get(channelName));
    }

    return asyncBindings;
  }

  public static List<AsyncBinding> updateSubscriberAsyncBindings(AsyncConfig config, String channelName) {
    List<AsyncBinding> asyncBindings = new ArrayList<>();

    Map<String, AsyncChannelBinding> asyncChannelBindingsMap = config.getBindingsFactory().getAsyncBindingContext()
        .getChannelBindings();

    if (asyncChannelBindingsMap.containsKey(channelName)) {
      AsyncChannelBinding channelBinding = asyncChannelBindingsMap.get(channelName);
      asyncBindings.add(channelBinding);

      // Registration happens only when the channel binding names a channel, and it maps that name
      // back to the API channel name.
      if (channelBinding.getBindingChannelName() != null) {
        config.getChannelBasedRegistry().registerChannelBinding(channelBinding.getBindingChannelName(), channelName);
      }
    }

    Map<String, AsyncMessageBinding> asyncMessageBindingMap = config.getBindingsFactory().getAsyncBindingContext()
        .getSubscribeMessageBindings();

    if (asyncMessageBindingMap.containsKey(channelName)) {
      asyncBindings.add(asyncMessageBindingMap.get(channelName));
    }

    return asyncBindings;
  }

  public static boolean isPublishOperation(Operation operation) {
    // The match is exact and case-sensitive, so any other method value, such as "subscribe", gives
    // false.
    return operation.method().value().equals("publish");
  }
}
