/*
 * Builds the graphql-java RuntimeWiring whose WiringFactory decides, field by field, where a value
 * comes from. A field gets its Data Fetcher flow when the registry has one for its parent type and
 * field; failing that, it gets a loading fetcher when its type maps to a Data Loader flow;
 * otherwise the factory declines and graphql-java's default fetcher applies.
 */
package org.mule.extension.internal.routing;

import java.io.InputStream;
import java.util.Collection;

import graphql.schema.DataFetcher;
import graphql.schema.PropertyDataFetcher;
import graphql.schema.idl.FieldWiringEnvironment;
import graphql.schema.idl.RuntimeWiring;
import graphql.schema.idl.WiringFactory;
import graphql.schema.visibility.NoIntrospectionGraphqlFieldVisibility;
import org.dataloader.DataLoader;
import org.mule.extension.api.datafetching.DataFetcherAttributes;
import org.mule.extension.internal.apikit.SourceExecutor;
import org.mule.extension.internal.apikit.SourceExecutorRegistry;
import org.mule.extension.internal.datafetching.ObjectDataFetcher;
import org.mule.extension.internal.dataloading.DataloadingInformation;
import org.mule.runtime.api.metadata.TypedValue;

/**
 * Wires the schema to the flows: a field with a Data Fetcher flow is fetched by it; a field whose type has a Data
 * Loader flow is loaded in batches by the value its parent holds for it (a key, or a list of keys); any other field
 * is read from its parent object.
 */
public final class GraphQLWiringFactory {

  private GraphQLWiringFactory() {}

  public static RuntimeWiring createRuntimeWiring(SourceExecutorRegistry registry, boolean introspectionEnabled) {
    RuntimeWiring.Builder wiring = RuntimeWiring.newRuntimeWiring().wiringFactory(new WiringFactory() {

      @Override
      public boolean providesDataFetcher(FieldWiringEnvironment environment) {
        // getDataFetcher relies on this check: graphql-java calls it only for fields where this
        // returns true, so when no fetching flow exists there, loadingKey is non-null.
        return registry.hasSourceExecutor(fetchingKey(environment)) || loadingKey(registry, environment) != null;
      }

      @Override
      public DataFetcher getDataFetcher(FieldWiringEnvironment environment) {
        DataFetchingRoutingKey fetchingKey = fetchingKey(environment);
        // A fetching flow wins over a loading flow when both apply to a field.
        if (registry.hasSourceExecutor(fetchingKey)) {
          SourceExecutor<InputStream, DataFetcherAttributes, TypedValue<Object>> executor =
              registry.getSourceExecutor(fetchingKey);
          return new ObjectDataFetcher(executor);
        }
        return loading(environment.getFieldDefinition().getName(), loadingKey(registry, environment).getTypeName());
      }
    });
    if (!introspectionEnabled) {
      // Hides __schema and __type so clients cannot introspect the schema.
      wiring.fieldVisibility(NoIntrospectionGraphqlFieldVisibility.NO_INTROSPECTION_FIELD_VISIBILITY);
    }
    return wiring.build();
  }

  private static DataFetchingRoutingKey fetchingKey(FieldWiringEnvironment environment) {
    return new DataFetchingRoutingKey(environment.getParentType().getName(), environment.getFieldDefinition().getName());
  }

  private static DataLoadingRoutingKey loadingKey(SourceExecutorRegistry registry, FieldWiringEnvironment environment) {
    DataLoadingRoutingKey key = DataloadingInformation.informationFor(environment.getFieldType()).asTypeName();
    // A key is returned only when a flow is registered for it, so null means there is no Data
    // Loader for this field's type.
    return key != null && registry.hasSourceExecutor(key) ? key : null;
  }

  private static DataFetcher<Object> loading(String fieldName, String typeName) {
    PropertyDataFetcher<Object> property = PropertyDataFetcher.fetching(fieldName);
    return environment -> {
      // Reads the parent's value under the same field name, for example the author property of a
      // parent for an author field, which holds the key or keys.
      Object keys = property.get(environment);
      if (keys == null) {
        return null;
      }
      DataLoader<Object, Object> loader = environment.getDataLoader(typeName);
      // A collection loads each element as a key and yields a list in the same order; any single
      // value loads one key.
      return keys instanceof Collection ? loader.loadMany(new java.util.ArrayList<>((Collection<?>) keys))
          : loader.load(keys);
    };
  }
}
