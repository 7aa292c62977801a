/*
 * Exposes the single-record Dynamics 365 operations and the two paged reads to Mule flows. The
 * single-record operations are one-line calls on the Dynamics365Connection, and create and update
 * also pass the configuration's encoding. The paged reads take no connection themselves; they
 * return a DynamicsQueryPagingDelegate, which the runtime drives page by page with a connection it
 * supplies. Errors are declared to the runtime through Dynamics365ErrorTypeProvider.
 */
package org.mule.extension.microsoftdynamics365.internal.operation;

import java.util.Map;

import org.mule.extension.microsoftdynamics365.internal.config.Dynamics365Configuration;
import org.mule.extension.microsoftdynamics365.internal.connection.Dynamics365Connection;
import org.mule.extension.microsoftdynamics365.internal.error.provider.Dynamics365ErrorTypeProvider;
import org.mule.extension.microsoftdynamics365.internal.metadata.CreateEntityMetadataResolver;
import org.mule.extension.microsoftdynamics365.internal.metadata.DeleteEntityMetadataResolver;
import org.mule.extension.microsoftdynamics365.internal.metadata.RetrieveEntitiesByQueryMetadataResolver;
import org.mule.extension.microsoftdynamics365.internal.metadata.RetrieveEntityMetadataResolver;
import org.mule.extension.microsoftdynamics365.internal.metadata.UpdateEntityMetadataResolver;
import org.mule.extension.microsoftdynamics365.internal.query.DynamicsQueryTranslator;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.metadata.TypeResolver;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Query;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.runtime.streaming.PagingProvider;

/**
 * Single-record operations and the queries, over the connection's OData calls.
 */
@Throws(Dynamics365ErrorTypeProvider.class)
public class Dynamics365StandardOperations {

  /**
   * The resolver describes the attributes map for the chosen record type; the returned string is
   * whatever id the connection reports.
   */
  @DisplayName("Create")
  @Summary("Creates a record and returns its id")
  public String createEntity(@Config Dynamics365Configuration config,
                             @Connection Dynamics365Connection connection,
                             @MetadataKeyId(CreateEntityMetadataResolver.class) String logicalName,
                             @Content @TypeResolver(CreateEntityMetadataResolver.class) Map<String, Object> attributes) {
    return connection.createEntity(logicalName, attributes, config.getEncoding());
  }

  /**
   * The id is passed on as the raw string with no parsing here, and the shape of the result map
   * comes from the output resolver.
   */
  @DisplayName("Retrieve")
  @OutputResolver(output = RetrieveEntityMetadataResolver.class)
  public Map<String, Object> retrieve(@Connection Dynamics365Connection connection,
                                      @MetadataKeyId(RetrieveEntityMetadataResolver.class) String logicalName,
                                      String id) {
    return connection.retrieve(logicalName, id);
  }

  /**
   * The whole map, with "entityId" and "attributes" together, goes to the connection. Any result
   * is dropped, so the flow sees only success or an error.
   */
  @DisplayName("Update")
  @Summary("Updates a record: the content holds 'entityId' and the 'attributes' to change")
  public void updateEntity(@Config Dynamics365Configuration config,
                           @Connection Dynamics365Connection connection,
                           @MetadataKeyId(UpdateEntityMetadataResolver.class) String logicalName,
                           @Content @TypeResolver(UpdateEntityMetadataResolver.class) Map<String, Object> entityForUpdate) {
    connection.updateEntity(logicalName, entityForUpdate, config.getEncoding());
  }

  /**
   * Needs no configuration, so no encoding is involved; the id string is forwarded as given.
   */
  @DisplayName("Delete")
  public void deleteEntity(@Connection Dynamics365Connection connection,
                           @MetadataKeyId(DeleteEntityMetadataResolver.class) String logicalName,
                           String id) {
    connection.deleteEntity(logicalName, id);
  }

  /**
   * Uses no connection itself. The delegate gets the address, null as its second argument and the
   * page size (5000 by default), and the runtime hands it a connection for each page it requests.
   */
  @DisplayName("Retrieve multiple")
  @Summary("Reads the records of an OData query address (absolute, or relative to the API endpoint), page by page")
  public PagingProvider<Dynamics365Connection, Map<String, Object>> retrieveMultiple(String dataQueryURL,
                                                                                    @Optional(defaultValue = "5000") int pageSize) {
    return new DynamicsQueryPagingDelegate(dataQueryURL, null, pageSize);
  }

  /**
   * The same resolver serves as both the entity resolver and the native output resolver of the
   * query, so DSQL and native queries are typed alike.
   */
  @DisplayName("Retrieve multiple by query")
  @Summary("Reads the records of a query, page by page")
  @OutputResolver(output = RetrieveEntitiesByQueryMetadataResolver.class)
  public PagingProvider<Dynamics365Connection, Map<String, Object>> retrieveMultipleByQuery(
                                                                                           @Query(translator = DynamicsQueryTranslator.class,
                                                                                               entityResolver = RetrieveEntitiesByQueryMetadataResolver.class,
                                                                                               nativeOutputResolver = RetrieveEntitiesByQueryMetadataResolver.class) String query,
                                                                                           @Optional(defaultValue = "5000") int pageSize) {
    // A query written in DSQL arrives here already translated by DynamicsQueryTranslator, so this
    // method and retrieveMultiple both build the same delegate from a string.
    return new DynamicsQueryPagingDelegate(query, null, pageSize);
  }
}
