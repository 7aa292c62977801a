/*
 * Exposes the duplicate lookup driven by field criteria. The object type key and the criteria maps
 * from the payload are both typed through SObjectMetadataResolver. They are forwarded with the
 * converted request headers and the optional read timeout to the core service, whose list of
 * FindDuplicatesResult is returned directly. Empty criteria or an unrecognised type are not
 * checked here but passed on as received.
 */
package org.mule.extension.salesforce.internal.operation.core;

import java.util.List;
import java.util.Map;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.api.utility.FindDuplicatesResult;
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
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FindDuplicatesOperation {

  /**
   * A static logger used only for the debug trace of the type, criteria and headers.
   */
  private static final Logger logger = LoggerFactory.getLogger(FindDuplicatesOperation.class);

  /**
   * Returns duplicate records for one or more records you specify.
   *
   * @param connection the connection
   * @param type       A {@code String} that specifies the object
   * @param criteria   A {@link List} of {@link Map} containing criteria to use when searching for duplicates
   * @return A {@link List} of {@link FindDuplicatesResult}
   */
  @Throws(CoreOperationErrorTypeProvider.class)
  public List<FindDuplicatesResult> findDuplicates(@Connection SalesforceConnection connection,
                                                   @MetadataKeyId(SObjectMetadataResolver.class) String type,
                                                   @Content(primary = true)
                                                   @TypeResolver(SObjectMetadataResolver.class) List<Map<String, Object>> criteria,
                                                   @ParameterGroup(name = "Request Headers") RequestHeaders requestHeaders,
                                                   @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {
    // The criteria list is serialized for the log message before debug() is called. Guarding on
    // isDebugEnabled keeps that serialization off the normal path, so calls made with debug
    // disabled skip it entirely.
    if (logger.isDebugEnabled()) {
      logger.debug("Find Duplicates operation was called with the following type: {} criteria: {} and request headers: {}", type,
                   SalesforceUtils.serializeListOfMapsForLogging(criteria), requestHeaders);
    }
    // The service takes the criteria first and the type second. That is the reverse of this
    // method's parameter order and of the order used by CoreService.create, so keep it when
    // editing this call. The headers are converted by OperationUtil.prepareHeaders, and the
    // service result is returned without inspection.
    return connection.getCoreService().findDuplicates(criteria, type, OperationUtil.prepareHeaders(requestHeaders), readTimeout);
  }

}
