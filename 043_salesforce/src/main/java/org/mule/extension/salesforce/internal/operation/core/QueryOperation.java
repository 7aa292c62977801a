package org.mule.extension.salesforce.internal.operation.core;

import java.util.Map;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.exception.service.handlers.PaginationExceptionHandler;
import org.mule.extension.salesforce.internal.error.provider.CoreOperationErrorTypeProvider;
import org.mule.extension.salesforce.internal.metadata.NativeSOQLMetadataResolver;
import org.mule.extension.salesforce.internal.metadata.SObjectMetadataResolver;
import org.mule.extension.salesforce.internal.datasense.query.SalesforceQueryTranslator;
import org.mule.extension.salesforce.internal.operation.util.OperationUtil;
import org.mule.extension.salesforce.internal.operation.util.SFPagingDelegate;
import org.mule.extension.salesforce.internal.service.CoreService;
import org.mule.runtime.extension.api.annotation.OnException;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.Query;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.annotation.param.display.Text;
import org.mule.runtime.extension.api.runtime.streaming.PagingProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Set of operations that deal with the Salesforce SOQL querying API.
 *
 */
@Throws(CoreOperationErrorTypeProvider.class)
public class QueryOperation {

  private final static Logger logger = LoggerFactory.getLogger(QueryOperation.class);

  /**
   * This operation allows you to write a SOQL query that can perform a complex query on an sObject. The results of the SOQL query
   * are returned through a PagingProvider.
   * 
   * @param salesforceQuery SOQL query string to execute. As per
   *        <a href="https://resources.docs.salesforce.com/202/latest/en-us/sfdc/pdf/apexcode.pdf">SF docs</a> "You may specify a SOQL
   *        query inline, or include the output of a simple SOQL statement in an Apex expression". Because of the latter, the query
   *        string may be surrounded by the square brackets ( [ ... ] ). In that case, the brackets need to be stripped before
   *        usage.
   * @param parameters a Map describing a set of parameters for the query. The keys in the map correspond to field names or sub query
   *        names. The type of the value is used in combination with the entity's metadata to convert the value to a Salesforce
   *        representation. If the object is an entity, the connector will automatically use the id.
   * @param requestHeaders Request header parameters.
   * @param readTimeout Sets the maximum time to wait for a response from the target server.
   * @return A PagingProvider over the records returned by the SOQL query.
   */
  @Query(entityResolver = SObjectMetadataResolver.class, nativeOutputResolver = NativeSOQLMetadataResolver.class,
      translator = SalesforceQueryTranslator.class)
  @OnException(PaginationExceptionHandler.class)
  public PagingProvider<SalesforceConnection, Map<String, Object>> query(@Text @MetadataKeyId String salesforceQuery,
                                                                        @Content(primary = true) @NullSafe @Optional Map<String, String> parameters,
                                                                        @ParameterGroup(name = "Request Headers") RequestHeaders requestHeaders,
                                                                        @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {
    // The query and parameters are logged exactly as given. Headers are logged before
    // prepareHeaders converts them.
    if (logger.isDebugEnabled()) {
      logger.debug(
                   "Query operation was called with the following query: {}; parameters: {} and request headers: {}",
                   salesforceQuery, parameters, requestHeaders);
    }

    // This returns a lazy pager. SFPagingDelegate keeps the query, parameters, prepared headers
    // and timeout, and invokes CoreService::query only when the runtime asks for a page, passing
    // the connection it supplies. That is why there is no @Connection parameter, and why query
    // errors surface during iteration, where PaginationExceptionHandler handles them. Because
    // parameters is @NullSafe, the delegate gets an empty map rather than null when none are
    // given. In Salesforce the queryAll variant also returns deleted and archived records.
    return new SFPagingDelegate(salesforceQuery, parameters, OperationUtil.prepareHeaders(requestHeaders), readTimeout,
                                CoreService::query);
  }
}
