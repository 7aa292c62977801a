package org.mule.extension.internal.routing;

import java.io.InputStream;
import java.util.function.Consumer;

import org.mule.extension.api.routing.RouteOutputAttributes;
import org.mule.runtime.extension.api.runtime.operation.Result;

/**
 * A request handed to a listener flow: the route operation is told through it when the OData response is ready or the
 * request failed, and releases the listener flow with {@link #dispose()}.
 */
public interface RoutingContext {

  void onSuccess(Consumer<Result<InputStream, RouteOutputAttributes>> consumer);

  void onError(Consumer<Throwable> consumer);

  void dispose();
}
