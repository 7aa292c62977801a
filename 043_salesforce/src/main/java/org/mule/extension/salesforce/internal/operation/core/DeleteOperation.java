/*
 * Exposes the delete operation. A list of record ids from the payload, the converted request
 * headers and the optional read timeout are forwarded to the core service, and its
 * BulkOperationResult is returned untouched. No object type is passed, so the ids alone identify
 * what is deleted. Duplicate ids, null entries or an empty list are not filtered in this class.
 */
package org.mule.extension.salesforce.internal.operation.core;

import java.util.List;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.core.Result;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.provider.CoreOperationErrorTypeProvider;
import org.mule.extension.salesforce.internal.operation.util.OperationUtil;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;
import org.mule.runtime.api.bulk.BulkOperationResult;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteOperation {

  /**
   * The class's static logger, used only to trace the ids and headers at debug level.
   */
  private static final Logger logger = LoggerFactory.getLogger(DeleteOperation.class);

  /**
   * Deletes one or more records by id
   *
   * @param connection the connection
   * @param ids        the list of Ids to delete
   * @return A {@link BulkOperationResult} of {@link Result}
   */
  @Throws(CoreOperationErrorTypeProvider.class)
  public BulkOperationResult<Result> delete(@Connection SalesforceConnection connection,
                                            @Content(primary = true) @DisplayName("Records To Delete Ids") List<String> ids,
                                            @ParameterGroup(name = "Request Headers") RequestHeaders requestHeaders,
                                            @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {
    // Without the guard, serializeListOfStringsForLogging would run on every call, even with debug
    // off, because Java computes its result before debug() can discard the message.
    if (logger.isDebugEnabled()) {
      logger.debug("Delete operation was called with the following ids: {} and request headers: {}", SalesforceUtils.serializeListOfStringsForLogging(ids), requestHeaders);
    }
    // The headers are converted inline by OperationUtil.prepareHeaders. Exceptions from the
    // service's delete are not caught, so they leave this operation as thrown.
    return connection.getCoreService().delete(ids, OperationUtil.prepareHeaders(requestHeaders), readTimeout);
  }
}
