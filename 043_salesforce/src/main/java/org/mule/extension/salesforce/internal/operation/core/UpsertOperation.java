package org.mule.extension.salesforce.internal.operation.core;

import java.util.List;
import java.util.Map;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.core.UpsertResult;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.provider.CoreOperationErrorTypeProvider;
import org.mule.extension.salesforce.internal.metadata.SObjectMetadataResolver;
import org.mule.extension.salesforce.internal.metadata.provider.ExternalFieldNameValueProvider;
import org.mule.extension.salesforce.internal.operation.util.OperationUtil;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;
import org.mule.runtime.api.bulk.BulkOperationResult;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.TypeResolver;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.annotation.values.OfValues;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Set of operations that deal with performing UPSERT calls to Salesforce.
 *
 */
public class UpsertOperation {

  private final static Logger logger = LoggerFactory.getLogger(UpsertOperation.class);

  /**
   * Creates and/or updates records based on the value of an external ID field. If the value is unique and doesn't match an
   * existing value, a new record is created; if the value matches an existing value, the existing record is updated.
   *
   * @param objectType SObject instance type.
   * @param records New sObjects records to upsert.
   * @param externalIdFieldName External ID field to use for upsert.
   * @param requestHeaders Request header parameters.
   * @param readTimeout Sets the maximum time to wait for a response from the target server.
   * @return A {@link BulkOperationResult} of {@link UpsertResult}s.
   */
  @Throws({CoreOperationErrorTypeProvider.class})
  public BulkOperationResult<UpsertResult> upsert(@Connection SalesforceConnection connection,
                                                  @MetadataKeyId(SObjectMetadataResolver.class) String objectType,
                                                  @OfValues(ExternalFieldNameValueProvider.class) String externalIdFieldName,
                                                  @Content(primary = true) @TypeResolver(SObjectMetadataResolver.class) List<Map<String, Object>> records,
                                                  @ParameterGroup(name = "Request Headers") RequestHeaders requestHeaders,
                                                  @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {
    // Without this guard, serializeListOfMapsForLogging would run over every record on each call,
    // even when debug output is discarded.
    if (logger.isDebugEnabled()) {
      // The external id field name is logged with the records, so the field each upsert matched on
      // can be read from the log.
      logger.debug(
                   "Upsert operation was called with the following type: {}; external id: {}; records: {} and request headers: {}",
                   objectType, externalIdFieldName, SalesforceUtils.serializeListOfMapsForLogging(records), requestHeaders);
    }
    // Arguments keep the parameter order: object type, external id field name, records. This
    // method does not check the field name offered by ExternalFieldNameValueProvider against
    // objectType. Whether a record is created or updated depends on its value in that field, as
    // the method description states.
    return connection.getCoreService()
        .upsert(objectType, externalIdFieldName, records, OperationUtil.prepareHeaders(requestHeaders), readTimeout);
  }
}
