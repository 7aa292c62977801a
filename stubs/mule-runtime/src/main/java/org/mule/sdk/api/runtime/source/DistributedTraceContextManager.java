package org.mule.sdk.api.runtime.source;

/** Stand-in: names and annotates the current tracing span. */
public interface DistributedTraceContextManager {

  void setCurrentSpanName(String name);

  void addCurrentSpanAttribute(String key, String value);
}
