package org.mule.extension.internal.routing;

import java.io.InputStream;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.apache.olingo.server.api.ODataResponse;
import org.mule.extension.api.routing.RouteOutputAttributes;
import org.mule.extension.internal.utils.OlingoUtils;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.source.SourceCompletionCallback;

/**
 * Routing context of one request: the listener flow completes {@link #getFlowCompletableResponse()}, the routing
 * processor chains the OData response on it, and the route operation reads that response.
 */
public class DefaultRoutingContext<T> implements RoutingContext {

  private final CompletableFuture<T> flowCompletableResponse;
  private CompletableFuture<ODataResponse> odataCompletableResponse;
  private SourceCompletionCallback sourceCompletionCallback;

  public DefaultRoutingContext(CompletableFuture<T> flowCompletableResponse) {
    this.flowCompletableResponse = flowCompletableResponse;
  }

  public CompletableFuture<T> getFlowCompletableResponse() {
    return flowCompletableResponse;
  }

  public void setOdataCompletableResponse(CompletableFuture<ODataResponse> odataCompletableResponse) {
    this.odataCompletableResponse = odataCompletableResponse;
  }

  public void setSourceCompletionCallback(SourceCompletionCallback sourceCompletionCallback) {
    this.sourceCompletionCallback = sourceCompletionCallback;
  }

  @Override
  public void onSuccess(Consumer<Result<InputStream, RouteOutputAttributes>> consumer) {
    odataCompletableResponse.thenAccept(response -> consumer.accept(OlingoUtils.toResult(response)));
  }

  @Override
  public void onError(Consumer<Throwable> consumer) {
    odataCompletableResponse.whenComplete((response, error) -> {
      if (error != null) {
        consumer.accept(error);
      }
    });
  }

  /**
   * Completes the listener flow's response, so that its source is released once the route's flow is done.
   */
  @Override
  public void dispose() {
    if (sourceCompletionCallback != null) {
      sourceCompletionCallback.success();
    }
  }
}
