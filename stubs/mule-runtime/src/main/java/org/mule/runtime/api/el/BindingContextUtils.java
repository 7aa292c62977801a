package org.mule.runtime.api.el;

import org.mule.runtime.api.message.Message;

/** Stand-in for the host's helpers that build binding contexts. */
public final class BindingContextUtils {

  private BindingContextUtils() {}

  /** The bindings an expression sees for a message: its payload as "payload". */
  public static BindingContext getTargetBindingContext(Message message) {
    return BindingContext.builder().addBinding("payload", message.getPayload()).build();
  }
}
