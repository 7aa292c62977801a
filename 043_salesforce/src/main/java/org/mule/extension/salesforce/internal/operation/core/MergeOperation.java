package org.mule.extension.salesforce.internal.operation.core;

import java.util.List;
import java.util.Map;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.core.MergeResult;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.provider.CoreOperationErrorTypeProvider;
import org.mule.extension.salesforce.internal.metadata.SObjectMetadataResolver;
import org.mule.extension.salesforce.internal.operation.util.OperationUtil;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.TypeResolver;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each public method here is exposed as a connector operation, and its errors are reported under
 * the types from CoreOperationErrorTypeProvider.
 */
public class MergeOperation {

  private static final Logger logger = LoggerFactory.getLogger(MergeOperation.class);

  /**
   * Merges records of the same type into one of the records, deleting the others, and retaining any related
   * information
   *
   * @param connection   the connection
   * @param ids          A {@link List} of {@code String} containing the IDs of the records to be merged
   * @param type         The API name of the object type of the records to be merged. All records must be of the same type.
   * @param masterRecord The values to set on the SObject of the record that is used as the “master” for the merge operation.
   * @return A {@link MergeResult}
   */
  @Throws(CoreOperationErrorTypeProvider.class)
  public MergeResult merge(@Connection SalesforceConnection connection,
                           @Content(primary = true)
                           @DisplayName("Records To Merge Ids") List<String> ids,
                           @MetadataKeyId(SObjectMetadataResolver.class) String type,
                           @Content @TypeResolver(SObjectMetadataResolver.class) Map<String, Object> masterRecord,
                           @ParameterGroup(name = "Request Headers") RequestHeaders requestHeaders,
                           @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {
    // The ids are serialized for logging inside this guard. The master record is logged through
    // its map string form, and both are logged only when debug logging is on.
    if (logger.isDebugEnabled()) {
      logger.debug("Merge operation was called with the following type: {}; ids: {}; master record: {} and request headers: {}",
                   type, SalesforceUtils.serializeListOfStringsForLogging(ids), masterRecord, requestHeaders);
    }
    // The ids are the primary content, and the master record is a second content parameter whose
    // shape comes from SObjectMetadataResolver for the chosen type. The rule that all records
    // share one type is not checked here. The service takes the type first, then the ids, then the
    // master record.
    return connection.getCoreService().merge(type, ids, masterRecord, OperationUtil.prepareHeaders(requestHeaders), readTimeout);
  }
}
