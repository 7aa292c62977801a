package org.mule.extension.async.apikit.internal.bindings.channel;

import org.mule.extension.async.apikit.internal.bindings.AsyncBinding;

/**
 * Channel-level binding that also reports the channel name it targets.
 */
public abstract class AsyncChannelBinding implements AsyncBinding {

  public abstract String getBindingChannelName();
}
