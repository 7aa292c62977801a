/*
 * Builds a fresh DataLoaderRegistry for each request context, with one batching DataLoader per
 * DataLoadingRoutingKey in the executor registry, registered under its type name. Each loader
 * sends a batch of keys to its flow and turns the answer into a list aligned with the requested
 * keys, signalling the flow's completion callback on success or on error.
 */
package org.mule.extension.internal.routing;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionException;
import java.util.function.Function;

import org.dataloader.BatchLoader;
import org.dataloader.DataLoaderFactory;
import org.dataloader.DataLoaderRegistry;
import org.mule.extension.api.dataloading.DataLoaderAttributes;
import org.mule.extension.internal.apikit.RoutingKey;
import org.mule.extension.internal.apikit.SourceExecutionResult;
import org.mule.extension.internal.apikit.SourceExecutor;
import org.mule.extension.internal.apikit.SourceExecutorRegistry;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.extension.api.runtime.operation.Result;

/**
 * Makes, for each request, a registry with one batch loader per object type that a Data Loader flow serves. A batch
 * goes to the flow as the set of keys; the flow answers with a list in the keys' order, or with a map by key.
 */
public final class DataLoaderRegistrySupplier {

  private DataLoaderRegistrySupplier() {}

  public static Function<Map<String, Object>, DataLoaderRegistry> functionFor(SourceExecutorRegistry registry) {
    return context -> {
      DataLoaderRegistry dataLoaders = new DataLoaderRegistry();
      for (RoutingKey<?, ?, ?> key : registry.getRoutingKeys()) {
        if (key instanceof DataLoadingRoutingKey) {
          SourceExecutor<Set<Object>, DataLoaderAttributes, TypedValue<Object>> executor =
              registry.getSourceExecutor((DataLoadingRoutingKey) key);
          dataLoaders.register(((DataLoadingRoutingKey) key).getTypeName(),
                               DataLoaderFactory.newDataLoader(batchLoader(executor, context)));
        }
      }
      return dataLoaders;
    };
  }

  private static BatchLoader<Object, Object> batchLoader(
      SourceExecutor<Set<Object>, DataLoaderAttributes, TypedValue<Object>> executor, Map<String, Object> context) {
    return keys -> {
      // LinkedHashSet drops duplicate keys but keeps first-seen order, so keys [3, 1, 3] reach the
      // flow as {3, 1}.
      Set<Object> batch = new LinkedHashSet<>(keys);
      return executor.apply(Result.<Set<Object>, DataLoaderAttributes>builder().output(batch)
          .attributes(new DataLoaderAttributes(batch, context)).build())
          .thenApply(response -> response.getFlowResult().reduce(value -> {
            response.getCompletionCallback().success();
            return inKeyOrder(keys, value.getValue());
          }, error -> {
            response.getCompletionCallback().error(error);
            // Rethrown wrapped so the future completes exceptionally and every key of the batch
            // fails.
            throw new CompletionException(error);
          }));
    };
  }

  private static List<Object> inKeyOrder(List<Object> keys, Object loaded) {
    // A map answer is read by key; for example keys [3, 1, 3] with {1: a, 3: c} give [c, a, c],
    // and a key the map lacks gives null.
    if (loaded instanceof Map) {
      List<Object> values = new ArrayList<>();
      keys.forEach(key -> values.add(((Map<?, ?>) loaded).get(key)));
      return values;
    }
    // Any other answer must be a List already in key order and of the keys' length; it is copied
    // as it is.
    return new ArrayList<>((List<?>) loaded);
  }
}
