/*
 * Exposes the create operation for records of one object type. The type key and the record maps
 * from the payload are both described through SObjectMetadataResolver. They are forwarded with the
 * converted request headers and the optional read timeout to the core service, whose
 * BulkOperationResult is returned without inspection. This class does no batching, filtering or
 * checking, so an empty or null record list reaches the service unchanged.
 */
package org.mule.extension.salesforce.internal.operation.core;

import java.util.List;
import java.util.Map;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.core.Result;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.provider.CoreOperationErrorTypeProvider;
import org.mule.extension.salesforce.internal.metadata.SObjectMetadataResolver;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateOperation {

  /**
   * A static logger shared by every call, used only for the debug trace of incoming parameters.
   */
  private static final Logger logger = LoggerFactory.getLogger(CreateOperation.class);

  /**
   * Adds one or more new individual objects to your organization’s data.
   *
   * @param connection the connection
   * @param type       the type of the object to create
   * @param records    the {@link List} of {@link Map} of records to create
   * @return A {@link BulkOperationResult} of {@link Result}
   */
  @Throws(CoreOperationErrorTypeProvider.class)
  public BulkOperationResult<Result> create(@Connection SalesforceConnection connection,
                                            @MetadataKeyId(SObjectMetadataResolver.class) String type,
                                            @Content(primary = true) @TypeResolver(SObjectMetadataResolver.class) List<Map<String, Object>> records,
                                            @ParameterGroup(name = "Request Headers") RequestHeaders requestHeaders,
                                            @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {
    // Java evaluates serializeListOfMapsForLogging before debug() is entered. This guard is
    // therefore what stops the whole record list from being serialized on every call while debug
    // is off.
    if (logger.isDebugEnabled()) {
      logger.debug("Create operation was called with the following parameters: type {}; records {} ;and request headers: {}",
                   type, SalesforceUtils.serializeListOfMapsForLogging(records), requestHeaders);
    }
    // The type goes first and the records second, matching this method's own parameter order. The
    // headers pass through OperationUtil.prepareHeaders on the way to the service.
    return connection.getCoreService().create(type, records, OperationUtil.prepareHeaders(requestHeaders), readTimeout);
  }

}
