package org.mule.runtime.extension.api.runtime.parameter;

/** Stand-in: the correlation of the event an operation runs in. */
public interface CorrelationInfo {

  String getEventId();

  String getCorrelationId();

  boolean isOutboundCorrelationEnabled();
}
