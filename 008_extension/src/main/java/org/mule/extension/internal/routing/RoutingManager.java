/*
 * Keeps, for each RoutingKey, the callback that feeds a request into a listener flow, plus that
 * listener's optional configuration. Both are held in concurrent maps so registration and lookup
 * can happen on different threads. Sources register when they start and unregister when they stop.
 * route and getExpansionParametersConfig throw NotImplementedException when no callback is
 * registered for the key.
 */
package org.mule.extension.internal.routing;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.mule.extension.internal.exception.NotImplementedException;
import org.mule.runtime.extension.api.runtime.operation.Result;

public class RoutingManager {

  protected final Map<RoutingKey<?, ?, ?>, Object> routeConfigurations = new ConcurrentHashMap<>();
  protected final Map<RoutingKey<?, ?, ?>, Function<? extends Result<?, ?>, ? extends RoutingContext>> callbacks =
      new ConcurrentHashMap<>();

  public <T, A, C> void registerListener(RoutingKey<T, A, C> routingKey,
                                         Function<Result<T, A>, RoutingContext> callback,
                                         C config) {
    // A second registration for an equal key throws. The configuration is stored only when
    // non-null, so a key registered without one later yields null from
    // getExpansionParametersConfig.
    if (callbacks.put(routingKey, callback) != null) {
      throw new IllegalStateException("Duplicated Entries");
    }
    if (config != null && routeConfigurations.put(routingKey, config) != null) {
      throw new IllegalStateException("Duplicated Entries");
    }
  }

  public void unregisterListenerContext(RoutingKey<?, ?, ?> routingKey) {
    callbacks.remove(routingKey);
    routeConfigurations.remove(routingKey);
  }

  public <C> C getExpansionParametersConfig(RoutingKey<?, ?, C> routingKey) {
    validateCallbackIsRegistered(routingKey);
    return (C) routeConfigurations.get(routingKey);
  }

  public <T, A> RoutingContext route(RoutingKey<T, A, ?> routingKey, Result<T, A> sourceInput) {
    validateCallbackIsRegistered(routingKey);
    return ((Function<Result<T, A>, RoutingContext>) callbacks.get(routingKey)).apply(sourceInput);
  }

  private void validateCallbackIsRegistered(RoutingKey<?, ?, ?> routingKey) {
    if (callbacks.get(routingKey) == null) {
      throw new NotImplementedException(String.format("Missing flow implementation for key: {%s}", routingKey.toString()));
    }
  }
}
