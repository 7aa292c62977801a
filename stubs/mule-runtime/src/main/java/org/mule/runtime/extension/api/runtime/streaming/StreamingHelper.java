package org.mule.runtime.extension.api.runtime.streaming;

/** Stand-in for the host's streaming helper handed to operations: makes streamed values repeatable. */
public interface StreamingHelper {

  /** A stream becomes a repeatable one; any other value is returned as it is. */
  Object resolveCursorProvider(Object value);
}
