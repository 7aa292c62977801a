/*
 * Exposes SOQL query and SOSL search as connector operations. Most operations run through the
 * execution builder inherited from the superclass: execute names the SearchService method and an
 * optional result mapper, and each withParam supplies the next argument, with headers first passed
 * through OperationUtil::prepareHeaders. The paged query and queryAll operations instead hand the
 * query, its parameters, the headers and a command class to doQuery, which builds a PagingProvider
 * that receives a connection for each page. querySingle reuses that provider and reads only its
 * first page.
 */
package org.mule.extension.salesforce.internal.operation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.error.SearchOperationErrorTypeProvider;
import org.mule.extension.salesforce.api.search.SearchResult;
import org.mule.extension.salesforce.internal.config.SalesforceConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.datasense.NativeSOQLMetadataCategoryResolver;
import org.mule.extension.salesforce.internal.datasense.SOSLMetadataCategoryResolver;
import org.mule.extension.salesforce.internal.datasense.SObjectMetadataCategoryResolver;
import org.mule.extension.salesforce.internal.datasense.query.SalesforceQueryTranslator;
import org.mule.extension.salesforce.internal.error.SearchExceptionHandler;
import org.mule.extension.salesforce.internal.mapping.DozerMapper;
import org.mule.extension.salesforce.internal.mapping.factory.MapperFactory;
import org.mule.extension.salesforce.internal.operation.util.OperationUtil;
import org.mule.extension.salesforce.internal.operation.util.builders.SFPagingDelegateBuilder;
import org.mule.extension.salesforce.internal.operation.util.cmd.query.impl.QueryAllCmd;
import org.mule.extension.salesforce.internal.operation.util.cmd.query.impl.QueryCmd;
import org.mule.extension.salesforce.internal.service.SearchService;
import org.mule.extension.salesforce.internal.service.SearchServiceImpl;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.annotation.OnException;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.Query;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Text;
import org.mule.runtime.extension.api.metadata.NullQueryMetadataResolver;
import org.mule.runtime.extension.api.runtime.streaming.PagingProvider;

/**
 * Salesforce Operations dealing with search.
 *
 */
@OnException(SearchExceptionHandler.class)
@Throws(SearchOperationErrorTypeProvider.class)
public class SearchOperations
    extends SalesforceOperations<SearchService> {

  /**
   * Supplies SearchServiceImpl::new to the superclass as the source of the SearchService whose
   * methods the execute calls below reference.
   */
  public SearchOperations() {
    super(SearchServiceImpl::new);
  }

  /**
   * Returns every matching record in one list instead of a paged stream.
   * SearchService::nonPaginatedQuery runs the query with its bind parameters and headers, and
   * SalesforceUtils::convertSObjectsToListOfMap turns the returned SObjects into field-name maps.
   * query and queryAll below are the paged forms.
   */
  @Deprecated
  @DisplayName("Non Paginated Query")
  @Query(entityResolver = SObjectMetadataCategoryResolver.class, nativeOutputResolver = NativeSOQLMetadataCategoryResolver.class,
      translator = SalesforceQueryTranslator.class)
  public List<Map<String, Object>> nonPaginatedQuery(@Config SalesforceConfiguration config,
                                                     @Connection SOAPConnection connection,
                                                     @Text @MetadataKeyId String salesforceQuery,
                                                     @Content(primary = true) @NullSafe @Optional Map<String, String> parameters,
                                                     @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders)
      throws ConnectionException {
    // Headers go through OperationUtil::prepareHeaders before reaching the service. The query text
    // and parameter map are passed as given, and @NullSafe means the map arrives empty rather than
    // null when it is not set.
    return newExecutionBuilder(config, connection)
        .execute(SearchService::nonPaginatedQuery, SalesforceUtils::convertSObjectsToListOfMap)
        .withParam(salesforceQuery)
        .withParam(parameters)
        .withParam(requestHeaders, OperationUtil::prepareHeaders);
  }

  /**
   * There is no connection parameter because the returned PagingProvider is handed one by the
   * runtime for each page it fetches. QueryCmd is the command class that doQuery wires into the
   * paging delegate.
   */
  @Query(entityResolver = SObjectMetadataCategoryResolver.class, nativeOutputResolver = NativeSOQLMetadataCategoryResolver.class,
      translator = SalesforceQueryTranslator.class)
  public PagingProvider<SOAPConnection, Map<String, Object>> query(@Config SalesforceConfiguration config,
                                                                   @Text @MetadataKeyId String salesforceQuery,
                                                                   @Content(primary = true) @NullSafe @Optional Map<String, String> parameters,
                                                                   @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {
    return doQuery(config, salesforceQuery, parameters, requestHeaders, QueryCmd.class);
  }

  /**
   * Uses the same paging setup as query, differing only in the command class: QueryAllCmd is
   * passed to doQuery in place of QueryCmd, so the builder runs that command for each page.
   */
  @Query(entityResolver = SObjectMetadataCategoryResolver.class, nativeOutputResolver = NativeSOQLMetadataCategoryResolver.class,
      translator = SalesforceQueryTranslator.class)
  public PagingProvider<SOAPConnection, Map<String, Object>> queryAll(@Config SalesforceConfiguration config,
                                                                      @Text @MetadataKeyId String salesforceQuery,
                                                                      @Content(primary = true) @NullSafe @Optional Map<String, String> parameters,
                                                                      @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {
    return doQuery(config, salesforceQuery, parameters, requestHeaders, QueryAllCmd.class);
  }

  /**
   * Returns the first record of a QueryCmd-based query as a map, or an empty map when nothing
   * matches, so the result is never null.
   */
  @Query(entityResolver = SObjectMetadataCategoryResolver.class, nativeOutputResolver = NativeSOQLMetadataCategoryResolver.class,
      translator = SalesforceQueryTranslator.class)
  public Map<String, Object> querySingle(@Config SalesforceConfiguration config,
                                         @Connection SOAPConnection connection,
                                         @Text @MetadataKeyId String salesforceQuery,
                                         @Content(primary = true) @NullSafe @Optional Map<String, String> parameters,
                                         @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {
    // Only one page is fetched, using this operation's own connection, and only its first element
    // is kept. For example, a query matching 500 records returns one map and never asks for a
    // second page. orElseGet creates the empty HashMap only when that page is empty.
    return doQuery(config, salesforceQuery, parameters, requestHeaders, QueryCmd.class).getPage(connection).stream()
        .findFirst().orElseGet(HashMap::new);
  }

  /**
   * SOSL search has no entity resolver, so only the native output resolver describes the result. A
   * query written in the generic form goes through the SalesforceQueryTranslator, as in the other
   * query operations.
   */
  @Query(entityResolver = NullQueryMetadataResolver.class, nativeOutputResolver = SOSLMetadataCategoryResolver.class,
      translator = SalesforceQueryTranslator.class)
  public org.mule.extension.salesforce.api.search.SearchResult search(@Config SalesforceConfiguration config,
                                                                      @Connection SOAPConnection connection,
                                                                      @Text @MetadataKeyId String searchString,
                                                                      @Content(primary = true) @NullSafe @Optional Map<String, String> parameters,
                                                                      @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {
    // A DozerMapper built with MapperFactory.objectMapperBased() converts the result of
    // SearchService::search into the public SearchResult type. The search string, the parameters
    // and the prepared headers are passed in that order.
    return newExecutionBuilder(config, connection)
        .execute(SearchService::search,
                 new DozerMapper<>(org.mule.extension.salesforce.api.search.SearchResult.class,
                                   MapperFactory.objectMapperBased()))
        .withParam(searchString)
        .withParam(parameters)
        .withParam(requestHeaders, OperationUtil::prepareHeaders);
  }

  /**
   * Assembles the paging provider shared by query, queryAll and querySingle. The builder is seeded
   * with the configuration, then given the query text with its parameters, the command class to
   * run per page and the headers, and build() returns the finished PagingProvider. Callers pass
   * either QueryCmd or QueryAllCmd.
   */
  private PagingProvider<SOAPConnection, Map<String, Object>> doQuery(SalesforceConfiguration config,
                                                                      String salesforceQuery,
                                                                      Map<String, String> parameters,
                                                                      RequestHeaders requestHeaders,
                                                                      Class queryCmdClass) {
    return new SFPagingDelegateBuilder(config)
        .setQueryDefinition(salesforceQuery, parameters)
        .setQueryCmd(queryCmdClass)
        .setHeaders(requestHeaders)
        .build();
  }

}
