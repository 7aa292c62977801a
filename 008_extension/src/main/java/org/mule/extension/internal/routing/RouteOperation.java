/*
 * Turns the HTTP request parameters and body given to the route operation into an Olingo
 * ODataRequest, runs it through the configuration's handler and reports the outcome on the
 * non-blocking completion callback. When the handler's response carries a RoutingContext, a
 * listener flow is producing the answer, so completion is deferred: the context's success and
 * error outcomes are wired to the callback, and the context is disposed once the calling flow
 * completes. Otherwise the response is converted to a result at once.
 */
package org.mule.extension.internal.routing;

import java.io.InputStream;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.olingo.server.api.ODataRequest;
import org.mule.extension.api.routing.HttpRequestParameters;
import org.mule.extension.api.routing.RouteOutputAttributes;
import org.mule.extension.internal.ODataConfig;
import org.mule.extension.internal.exception.ODataExceptionHandler;
import org.mule.extension.internal.exception.error.RouterErrorTypeProvider;
import org.mule.extension.internal.model.APIKitODataResponse;
import org.mule.extension.internal.model.builders.ODataRequestBuilder;
import org.mule.extension.internal.tracing.DistributedTraceSupport;
import org.mule.extension.internal.utils.OlingoUtils;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.OnException;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.runtime.operation.FlowListener;
import org.mule.runtime.extension.api.runtime.parameter.CorrelationInfo;
import org.mule.runtime.extension.api.runtime.process.CompletionCallback;
import org.mule.sdk.compatibility.api.utils.ForwardCompatibilityHelper;

/**
 * Route operation
 *
 * Message processor that is used in route call that is not conventional operation of extension.
 */

public class RouteOperation {

  @Inject
  private Optional<ForwardCompatibilityHelper> forwardCompatibilityHelper;

  @MediaType(value = "*/*", strict = false)
  @Throws(RouterErrorTypeProvider.class)
  @OnException(ODataExceptionHandler.class)
  public void route(@Config ODataConfig config,
                    @Content InputStream content,
                    @ParameterGroup(name = "HTTP Request Parameters", showInDsl = true) HttpRequestParameters parameters,
                    @org.mule.runtime.extension.api.annotation.param.Optional(
                        defaultValue = "true") @Expression(ExpressionSupport.NOT_SUPPORTED) boolean routeCorrelationId,
                    @org.mule.runtime.extension.api.annotation.param.Optional(
                        defaultValue = "false") @Expression(ExpressionSupport.NOT_SUPPORTED) boolean propagateCustomErrorsFromSubflow,
                    CorrelationInfo correlationInfo,
                    CompletionCallback<InputStream, RouteOutputAttributes> callback,
                    FlowListener flowListener) {

    // This call sits outside the try block, so a failure here is thrown from route instead of
    // going to the callback.
    DistributedTraceSupport.enrichRouterSpan(forwardCompatibilityHelper, correlationInfo, parameters);
    try {
      // The query string comes from the text after the first '?' of the raw URI, and falls back to
      // the parsed query string only when no raw URI is present. When routeCorrelationId is false,
      // no correlation id is set on the request.
      ODataRequest request = ODataRequestBuilder.builder()
          .withContent(content)
          .withHeaders(parameters.getHttpHeaders())
          .withMethod(parameters.getMethod().toString())
          .withRawODataPath(parameters.getMaskedRequestPath())
          .withRawQueryPath(parameters.getRawRequestUri() != null ? extractQueryString(parameters.getRawRequestUri())
              : parameters.getQueryString())
          .withScheme(parameters.getScheme())
          .withHost(parameters.getHost())
          .withListenerPath(parameters.getListenerPath())
          .withCorrelationId(routeCorrelationId ? correlationInfo.getCorrelationId() : null)
          .withPropagateCustomErrorsFromSubflow(propagateCustomErrorsFromSubflow)
          .build();

      APIKitODataResponse oDataResponse = config.getHandler().process(request);

      RoutingContext routingContext = oDataResponse.getRoutingContext();
      if (routingContext != null) {
        // Neither handler completes the callback here; route returns, and the callback completes
        // when the routing context reports the listener flow's result.
        routingContext.onSuccess(callback::success);
        routingContext.onError(callback::error);
        // Disposal waits for this operation's flow to complete, so the context outlives the
        // asynchronous response.
        flowListener.onComplete(routingContext::dispose);
      } else {
        callback.success(OlingoUtils.toResult(oDataResponse));
      }
    } catch (Exception e) {
      // Any failure while building or processing the request reaches the caller as an error
      // result.
      callback.error(e);
    }
  }

  /**
   * Example: "/svc/People?$top=2&a=b?c" gives "$top=2&a=b?c", keeping later question marks.
   * "/svc/People?" gives null because the '?' is the last character, and "/svc/People" gives null
   * because it has no '?'.
   */
  private String extractQueryString(String uri) {
    int firstQuestionMarkIndex = uri.indexOf('?');
    if (firstQuestionMarkIndex == -1 || firstQuestionMarkIndex == uri.length() - 1) {
      return null;
    } else {
      return uri.substring(firstQuestionMarkIndex + 1);
    }
  }
}
