/*
 * Exposes a Mule operation that creates a Bulk API v2 ingest job from a record stream. It takes
 * the object type, the records from the payload, the operation kind, CSV formatting options, an
 * optional external id field and the read-timeout group. Everything except the stream is logged at
 * debug level, and all of it is forwarded to the bulk service, whose Result of BulkJobState with
 * string-map attributes is returned.
 */
package org.mule.extension.salesforce.internal.operation.bulk.v2;

import java.io.InputStream;
import java.util.Map;

import org.mule.extension.salesforce.api.bulk.BulkJobState;
import org.mule.extension.salesforce.api.bulk.BulkV2OperationEnum;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.provider.BulkOperationErrorTypeProvider;
import org.mule.extension.salesforce.internal.metadata.SObjectMetadataResolver;
import org.mule.extension.salesforce.internal.metadata.provider.ExternalFieldNameValueProvider;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.TypeResolver;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.annotation.values.OfValues;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Operation to create a job using the bulk v2 api.
 */
public class CreateJobBulkApiV2Operation {

  private static final Logger logger = LoggerFactory.getLogger(CreateJobBulkApiV2Operation.class);

  /**
   * objectType is the metadata key that SObjectMetadataResolver uses both to list object names
   * and, through TypeResolver, to describe the shape of sObjects. lineEnding and columnDelimiter
   * fall back to LF and COMMA when omitted. externalIdFieldName draws its choices from
   * ExternalFieldNameValueProvider and, per its summary, is needed for upserts.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public Result<BulkJobState, Map<String, String>> createJobBulkApiV2(@Connection SalesforceConnection connection,
                                                                      @MetadataKeyId(SObjectMetadataResolver.class) String objectType,
                                                                      @DisplayName("sObjects") @TypeResolver(SObjectMetadataResolver.class) @Content(
                                                                          primary = true) InputStream sObjects,
                                                                      BulkV2OperationEnum operation,
                                                                      @Optional(defaultValue = "LF") String lineEnding,
                                                                      @Optional(
                                                                          defaultValue = "COMMA") String columnDelimiter,
                                                                      @Optional @Summary("Required for upsert operations") @OfValues(ExternalFieldNameValueProvider.class) String externalIdFieldName,
                                                                      @ParameterGroup(
                                                                          name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {

    // The sObjects stream is not among the logged values, so debug logging never reads or consumes
    // it.
    if (logger.isDebugEnabled()) {
      logger
          .debug("Create Job Bulk V2 operation was called with the following type: {}; "
              + "operation: {}; line ending: {}; column delimiter: {}; external id field name: {}",
                 objectType, operation, lineEnding, columnDelimiter, externalIdFieldName);
    }
    // Argument order matters: here lineEnding precedes columnDelimiter, the reverse of the
    // query-job call, so swapping them would put each value in the other's slot.
    return connection.getBulkService().createBulkV2(objectType, sObjects, operation, lineEnding, columnDelimiter,
                                                    externalIdFieldName, readTimeout);
  }
}
