package org.mule.runtime.extension.api.runtime.source;

/** Stand-in: tells the host that a source's response was sent, or failed. */
public interface SourceCompletionCallback {

  void success();

  void error(Throwable t);
}
