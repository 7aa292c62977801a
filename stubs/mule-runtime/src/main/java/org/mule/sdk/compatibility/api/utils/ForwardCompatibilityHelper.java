package org.mule.sdk.compatibility.api.utils;

import org.mule.runtime.extension.api.runtime.parameter.CorrelationInfo;
import org.mule.sdk.api.runtime.source.DistributedTraceContextManager;

/** Stand-in: gives an operation the tracing manager of its event. */
public interface ForwardCompatibilityHelper {

  DistributedTraceContextManager getDistributedTraceContextManager(CorrelationInfo correlationInfo);
}
