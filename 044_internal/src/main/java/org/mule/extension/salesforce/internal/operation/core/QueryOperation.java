/*
 * Exposes a SOQL query as a paged stream of records, each record a map. The method prepares the
 * headers, traces its inputs and returns an SFPagingDelegate that holds the query text, bind
 * parameters, headers and read timeout together with CoreService::query. The method itself never
 * calls the service; queries run only when the runtime asks the returned PagingProvider for pages.
 * Errors raised during paging go to PaginationExceptionHandler. The @Query annotation lets the
 * runtime build the query from its own query model, using SalesforceQueryTranslator to turn that
 * model into native query text.
 */
package org.mule.extension.salesforce.internal.operation.core;

import java.util.Map;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.exception.service.handlers.PaginationExceptionHandler;
import org.mule.extension.salesforce.internal.error.provider.CoreOperationErrorTypeProvider;
import org.mule.extension.salesforce.internal.logger.ConnectorLogger;
import org.mule.extension.salesforce.internal.logger.ConnectorLoggerImpl;
import org.mule.extension.salesforce.internal.metadata.NativeSOQLMetadataResolver;
import org.mule.extension.salesforce.internal.metadata.SObjectMetadataResolver;
import org.mule.extension.salesforce.internal.metadata.query.SalesforceQueryTranslator;
import org.mule.extension.salesforce.internal.operation.util.OperationUtil;
import org.mule.extension.salesforce.internal.operation.util.SFPagingDelegate;
import org.mule.extension.salesforce.internal.sampledata.QuerySampleDataProvider;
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
import org.mule.sdk.api.annotation.data.sample.SampleData;

/**
 * At class level, the error types from CoreOperationErrorTypeProvider apply to every operation
 * declared in this class.
 */
@Throws(CoreOperationErrorTypeProvider.class)
public class QueryOperation {

  private static final ConnectorLogger connectorLogger = ConnectorLoggerImpl.newInstance(QueryOperation.class);

  @Query(entityResolver = SObjectMetadataResolver.class,
      nativeOutputResolver = NativeSOQLMetadataResolver.class,
      translator = SalesforceQueryTranslator.class)
  @OnException(PaginationExceptionHandler.class)
  @SampleData(QuerySampleDataProvider.class)
  public PagingProvider<SalesforceConnection, Map<String, Object>> query(@Text @MetadataKeyId String salesforceQuery,
                                                                         @Content(
                                                                             primary = true) @NullSafe @Optional Map<String, String> parameters,
                                                                         @ParameterGroup(
                                                                             name = "Request Headers") final RequestHeaders requestHeaders,
                                                                         @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {
    // These converted headers are used only for the trace entry.
    final Map<String, Object> headers = OperationUtil.prepareHeaders(requestHeaders);
    // The details are passed as a supplier, so the map is built only when the logger evaluates it.
    connectorLogger.trace(ConnectorLogger.TraceKeywords.ENTERING, "Query Operation",
                          () -> ConnectorLoggerImpl.quickMap("parameters", parameters,
                                                             "headers", headers,
                                                             "readTimeout", readTimeout));
    // CoreService::query is an unbound method reference with no receiver, so SFPagingDelegate must
    // supply a CoreService instance each time it invokes it. prepareHeaders is called a second
    // time here for the headers the delegate keeps.
    return new SFPagingDelegate(salesforceQuery, parameters, OperationUtil.prepareHeaders(requestHeaders), readTimeout,
                                CoreService::query);
  }
}
