/*
 * Builds a paging SOQL query operation that runs no request when called. It hands the query text,
 * parameters, prepared request headers and read timeout to an SFPagingDelegate, together with
 * CoreService::queryAll as the fetch function. Mule then pulls pages through that delegate using a
 * SalesforceConnection it supplies, and errors raised while paging go to
 * PaginationExceptionHandler. The error types are declared once, at class level.
 */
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
 * The operations that deal with the Salesforce SOQL querying API.
 *
 */
@Throws({CoreOperationErrorTypeProvider.class})
public class QueryAllOperation {

  private final static Logger logger = LoggerFactory.getLogger(QueryAllOperation.class);

  // The query binding ties entity metadata to SObjectMetadataResolver, native output metadata to
  // NativeSOQLMetadataResolver and query translation to SalesforceQueryTranslator. There is no
  // @Connection parameter because the returned PagingProvider receives the connection for each
  // page. With @NullSafe, an omitted parameters map arrives empty rather than null.
  @Query(entityResolver = SObjectMetadataResolver.class, nativeOutputResolver = NativeSOQLMetadataResolver.class,
      translator = SalesforceQueryTranslator.class)
  @OnException(PaginationExceptionHandler.class)
  public PagingProvider<SalesforceConnection, Map<String, Object>> queryAll(@Text @MetadataKeyId String salesforceQuery,
                                                                            @Content(primary = true) @NullSafe @Optional Map<String, String> parameters,
                                                                            @ParameterGroup(name = "Request Headers") RequestHeaders requestHeaders,
                                                                            @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {

    if (logger.isDebugEnabled()) {
      logger.debug("Query All operation was called with the following query: {}; parameters: {} and request headers: {}",
                   salesforceQuery, parameters, requestHeaders);
    }

    // Only the CoreService::queryAll method reference separates this operation from
    // QueryOperation, which passes CoreService::query with the same arguments. Headers are
    // converted here, once, so every page fetch reuses the same prepared header map.
    return new SFPagingDelegate(salesforceQuery, parameters, OperationUtil.prepareHeaders(requestHeaders), readTimeout,
                                CoreService::queryAll);
  }

}
