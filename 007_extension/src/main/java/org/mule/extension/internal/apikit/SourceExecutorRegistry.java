/*
 * Maps routing keys to source executors and builds the GraphQL engine and the data loader function
 * from the current set. Both are cached and dropped on every register or unregister, so the next
 * getGraphQL or getNewDataLoaderRegistry call rebuilds them against the updated executors. The
 * engine combines the configured type definitions, runtime wiring from this registry, depth and
 * complexity limits, and an async strategy for queries with a serial one for mutations.
 */
package org.mule.extension.internal.apikit;

import graphql.GraphQL;
import graphql.analysis.MaxQueryComplexityInstrumentation;
import graphql.analysis.MaxQueryDepthInstrumentation;
import graphql.execution.AsyncExecutionStrategy;
import graphql.execution.AsyncSerialExecutionStrategy;
import graphql.execution.instrumentation.ChainedInstrumentation;
import graphql.execution.instrumentation.Instrumentation;
import graphql.schema.GraphQLSchema;
import graphql.schema.idl.RuntimeWiring;
import graphql.schema.idl.SchemaGenerator;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.dataloader.DataLoaderRegistry;
import org.mule.extension.GraphQLConfig;
import org.mule.extension.internal.routing.DataLoaderRegistrySupplier;
import org.mule.extension.internal.routing.GraphQLWiringFactory;

public class SourceExecutorRegistry {

  /**
   * A concurrent map lets sources that start and stop on different threads register and remove
   * keys without outside locking.
   */
  private final Map<RoutingKey<?, ?, ?>, SourceExecutor<?, ?, ?>> executors;
  private final GraphQLConfig muleConf;
  private final CachedObject<GraphQL> graphQL;
  private final CachedObject<Function<Map<String, Object>, DataLoaderRegistry>> dataLoaderRegistrySupplier;

  public SourceExecutorRegistry(GraphQLConfig muleConf) {
    this.executors = new ConcurrentHashMap<>();
    this.muleConf = muleConf;
    this.graphQL = new CachedObject<>(this::createGraphQLInstance);
    this.dataLoaderRegistrySupplier = new CachedObject<>(() -> DataLoaderRegistrySupplier.functionFor(this));
  }

  public Set<RoutingKey<?, ?, ?>> getRoutingKeys() {
    // The returned view is read-only but live, so it reflects later registrations and removals.
    return Collections.unmodifiableSet(executors.keySet());
  }

  public <I, A, O> void registerSourceExecutor(RoutingKey<I, A, O> routingKey, SourceExecutor<I, A, O> executor) {
    // putIfAbsent leaves the previous executor in place when the duplicate is detected, so the
    // exception follows no change.
    if (executors.putIfAbsent(routingKey, executor) != null) {
      throw new IllegalStateException("Duplicated Entries");
    }

    // Cache invalidation runs only after a successful insert, so a rejected duplicate keeps the
    // current engine.
    graphQL.invalidate();
    dataLoaderRegistrySupplier.invalidate();
  }

  public void unregisterSourceExecutor(RoutingKey<?, ?, ?> routingKey) {
    // Removing an absent key changes nothing in the map, but the caches are still dropped.
    executors.remove(routingKey);

    graphQL.invalidate();
    dataLoaderRegistrySupplier.invalidate();
  }


  public <I, A, O> SourceExecutor<I, A, O> getSourceExecutor(RoutingKey<I, A, O> routingKey) {
    // Returns null for an unregistered key; the unchecked cast relies on registerSourceExecutor
    // having paired key and executor with the same type arguments.
    return (SourceExecutor<I, A, O>) executors.get(routingKey);
  }

  public boolean hasSourceExecutor(RoutingKey<?, ?, ?> key) {
    return executors.containsKey(key);
  }

  public GraphQL getGraphQL() {
    return graphQL.get();
  }

  public DataLoaderRegistry getNewDataLoaderRegistry(Map<String, Object> context) {
    // Applies the cached function to the given context; the function itself is rebuilt only after
    // an invalidation.
    return dataLoaderRegistrySupplier.get().apply(context);
  }

  private GraphQL createGraphQLInstance() {
    SchemaGenerator schemaGenerator = new SchemaGenerator();
    RuntimeWiring wiring = GraphQLWiringFactory.createRuntimeWiring(this, muleConf.isIntrospectionEnabled());

    // Queries deeper or more complex than the configured limits are rejected by these
    // instrumentations before execution.
    ChainedInstrumentation instrumentation = new ChainedInstrumentation(Arrays.<Instrumentation>asList(
                                                                                      new MaxQueryDepthInstrumentation(muleConf
                                                                                          .getMaxQueryDepthAllowed()),
                                                                                      new MaxQueryComplexityInstrumentation(muleConf
                                                                                          .getMaxQueryComplexityAllowed())));

    GraphQLSchema graphQLSchema = schemaGenerator.makeExecutableSchema(muleConf.getTypeDefinitionRegistry(), wiring);
    // Query fields may resolve concurrently, while mutation fields run one after another in
    // document order.
    return GraphQL.newGraphQL(graphQLSchema)
        .queryExecutionStrategy(new AsyncExecutionStrategy())
        .mutationExecutionStrategy(new AsyncSerialExecutionStrategy())
        .instrumentation(instrumentation)
        .build();
  }
}
