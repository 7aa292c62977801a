/*
 * Exposes a Mule operation that creates a Bulk API v2 query job from a query string. It logs the
 * query and its options at debug level and returns the bulk service's Result of QueryJobState with
 * string-map attributes.
 */
package org.mule.extension.salesforce.internal.operation.bulk.v2;

import java.util.Map;

import org.mule.extension.salesforce.api.bulk.QueryJobOperationEnum;
import org.mule.extension.salesforce.api.bulk.QueryJobState;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.provider.BulkOperationErrorTypeProvider;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates a bulk job for the provided query.
 */
public class CreateQueryJobBulkApiV2Operation {

  private static final Logger logger = LoggerFactory.getLogger(CreateQueryJobBulkApiV2Operation.class);

  /**
   * When omitted, operation falls back to QUERY, columnDelimiter to COMMA and lineEnding to CRLF.
   * This line-ending default differs from the LF default of the v2 ingest-job operation.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public Result<QueryJobState, Map<String, String>> createQueryJobBulkApiV2(@Connection SalesforceConnection connection,
                                                                            String query,
                                                                            @Optional(
                                                                                defaultValue = "QUERY") QueryJobOperationEnum operation,
                                                                            @Optional(
                                                                                defaultValue = "COMMA") String columnDelimiter,
                                                                            @Optional(defaultValue = "CRLF") String lineEnding,
                                                                            @ParameterGroup(
                                                                                name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {

    // The query text is logged in full at debug level, so any literal values written into it
    // appear in the logs.
    if (logger.isDebugEnabled()) {
      logger
          .debug("Create Job Bulk V2 operation was called with the following query: {}; operation: {}; line ending: {}; column delimiter: {};",
                 query, operation, lineEnding, columnDelimiter);
    }
    // columnDelimiter is passed before lineEnding here, the reverse of the order used for
    // createBulkV2, so the two calls cannot be copied into each other unchanged.
    return connection.getBulkService().createQueryJob(query, operation, columnDelimiter, lineEnding, readTimeout);
  }

}
