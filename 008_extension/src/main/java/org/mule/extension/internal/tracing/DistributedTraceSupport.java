package org.mule.extension.internal.tracing;

import java.util.Optional;

import org.mule.extension.api.routing.HttpRequestParameters;
import org.mule.runtime.extension.api.runtime.parameter.CorrelationInfo;
import org.mule.sdk.api.runtime.source.DistributedTraceContextManager;
import org.mule.sdk.compatibility.api.utils.ForwardCompatibilityHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enriches APIKit spans with attributes and name for better observability.
 */
public final class DistributedTraceSupport {

  private static final Logger LOGGER = LoggerFactory.getLogger(DistributedTraceSupport.class);

  private DistributedTraceSupport() {}

  /**
   * Sets the name of the current span and adds the request method and route as attributes.
   *
   * @param forwardCompatibilityHelper the helper to obtain the distributed trace context manager; may be empty
   * @param correlationInfo the correlation info of the current event
   * @param parameters the HTTP parameters
   */
  public static void enrichRouterSpan(Optional<ForwardCompatibilityHelper> forwardCompatibilityHelper,
                                      CorrelationInfo correlationInfo,
                                      HttpRequestParameters parameters) {
    // Without a helper there is nothing to enrich, so tracing is skipped silently.
    if (!forwardCompatibilityHelper.isPresent()) {
      return;
    }
    try {
      DistributedTraceContextManager traceContextManager =
          forwardCompatibilityHelper.get().getDistributedTraceContextManager(correlationInfo);
      // A null manager means no trace context for this event, and nothing is set.
      if (traceContextManager == null) {
        return;
      }
      String method = parameters.getMethod().toString();
      String route = parameters.getMaskedRequestPath();
      // Uses the masked path, as the route attribute below does. For example, GET on /orders gives
      // "apikit-odata-v4:route GET /orders".
      traceContextManager.setCurrentSpanName("apikit-odata-v4:route " + method + " " + route);
      traceContextManager.addCurrentSpanAttribute("apikit-odata-v4.method", method);
      traceContextManager.addCurrentSpanAttribute("apikit-odata-v4.route", route);
    } catch (Exception e) {
      LOGGER.debug("APIKit OData span enrichment failed for route: {}", e.getMessage());
    }
  }
}
