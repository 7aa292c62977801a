/*
 * Exposes the bulk Dynamics 365 operations to Mule flows. Each one passes its inputs to the
 * matching multiple-entity call on the Dynamics365Connection, then hands that call's return to
 * OperationUtil.computeBulkOperationResult to produce the BulkOperationResult the flow receives.
 * Disassociate differs: it returns nothing, so its only outcome is whether the connection call
 * throws. Errors raised along the way are declared to the runtime through
 * Dynamics365ErrorTypeProvider.
 */
package org.mule.extension.microsoftdynamics365.internal.operation;

import java.util.List;
import java.util.Map;

import org.mule.extension.microsoftdynamics365.internal.config.Dynamics365Configuration;
import org.mule.extension.microsoftdynamics365.internal.connection.Dynamics365Connection;
import org.mule.extension.microsoftdynamics365.internal.error.provider.Dynamics365ErrorTypeProvider;
import org.mule.extension.microsoftdynamics365.internal.metadata.CreateEntitiesMetadataResolver;
import org.mule.extension.microsoftdynamics365.internal.metadata.DisassociateEntitiesMetadataResolver;
import org.mule.extension.microsoftdynamics365.internal.metadata.UpdateEntityMetadataResolver;
import org.mule.extension.microsoftdynamics365.internal.operation.util.OperationUtil;
import org.mule.runtime.api.bulk.BulkOperationResult;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.TypeResolver;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Operations on many records in one $batch request: one changeset for all, or one for each.
 */
@Throws(Dynamics365ErrorTypeProvider.class)
public class Dynamics365BulkOperations {

  /**
   * Both flags default to false and the encoding comes from the configuration. The create resolver
   * drives both the record-type key and the shape of each entity map.
   */
  @DisplayName("Create multiple")
  public BulkOperationResult<Map<String, Object>> createMultiple(@Config Dynamics365Configuration config,
                                                                 @Connection Dynamics365Connection connection,
                                                                 @MetadataKeyId(CreateEntitiesMetadataResolver.class) String logicalName,
                                                                 @Content @TypeResolver(CreateEntitiesMetadataResolver.class) List<Map<String, Object>> entities,
                                                                 @Optional(defaultValue = "false") @Summary("All in one changeset: all or none") boolean useSingleTransaction,
                                                                 @Optional(defaultValue = "false") boolean continueOnError) {
    // Arguments are passed positionally: useSingleTransaction, then the encoding, then
    // continueOnError. Both flags are booleans, so putting them in the wrong positions would still
    // compile.
    return OperationUtil.computeBulkOperationResult(connection.createMultipleEntities(logicalName, entities, useSingleTransaction,
                                                                                       config.getEncoding(), continueOnError));
  }

  /**
   * Unlike create, the content has no type resolver, so each item is a plain map expected to hold
   * "entityId" and "attributes".
   */
  @DisplayName("Update multiple")
  @Summary("Each item holds 'entityId' and the 'attributes' to change")
  public BulkOperationResult<Map<String, Object>> updateMultiple(@Config Dynamics365Configuration config,
                                                                 @Connection Dynamics365Connection connection,
                                                                 @MetadataKeyId(UpdateEntityMetadataResolver.class) String logicalName,
                                                                 @Content List<Map<String, Object>> entities,
                                                                 @Optional(defaultValue = "false") boolean useSingleTransaction,
                                                                 @Optional(defaultValue = "false") boolean continueOnError) {
    return OperationUtil.computeBulkOperationResult(connection.updateMultipleEntities(logicalName, entities, useSingleTransaction,
                                                                                       config.getEncoding(), continueOnError));
  }

  /**
   * Takes no configuration, so no encoding reaches deleteMultipleEntities, and the logical name
   * has no metadata key resolver; each string in ids names one record to delete.
   */
  @DisplayName("Delete multiple")
  public BulkOperationResult<String> deleteMultiple(@Connection Dynamics365Connection connection,
                                                    String logicalName,
                                                    @Content List<String> ids,
                                                    @Optional(defaultValue = "false") boolean useSingleTransaction,
                                                    @Optional(defaultValue = "false") boolean continueOnError) {
    // Results carry the ids as strings, matching the BulkOperationResult<String> return type.
    return OperationUtil.computeBulkOperationResult(connection.deleteMultipleEntities(logicalName, ids, useSingleTransaction,
                                                                                       continueOnError));
  }

  /**
   * Works on a single record and returns nothing. The resolver supplies both the key and the
   * content's shape, e.g. entityId plus the navigation properties to unlink.
   */
  @DisplayName("Disassociate")
  @Summary("Removes the links of a record: the content holds 'entityId' and the navigation properties as 'attributes'")
  public void disassociateEntities(@Connection Dynamics365Connection connection,
                                   @MetadataKeyId(DisassociateEntitiesMetadataResolver.class) String logicalName,
                                   @Content @TypeResolver(DisassociateEntitiesMetadataResolver.class) Map<String, Object> attributes) {
    connection.disassociateEntities(logicalName, attributes);
  }
}
