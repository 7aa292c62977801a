/*
 * Exposes Salesforce query and search as Mule operations: a non-paginated SOQL query, paged query
 * and queryAll, a single-record query, and a SOSL search. Each operation gets a builder from
 * newExecutionBuilderFactory, which maps service exceptions to SalesforceErrorType values. It then
 * hands that builder a lambda calling the matching SearchService method and binds the lambda's
 * arguments with withParam, in the order the lambda declares them. The paged operations return a
 * PagingProvider whose pages are fetched later with a connection the runtime supplies, while
 * querySingle reads only the first page of such a provider itself.
 */
package org.mule.extension.salesforce.internal.operation;

import com.sforce.soap.partner.fault.UnexpectedErrorFault;
import com.sforce.soap.partner.sobject.SObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.commons.atlantic.execution.builder.factory.InstanceExecutionBuilderFactory;
import org.mule.commons.atlantic.lambda.function.HexaFunction;
import org.mule.commons.atlantic.lambda.function.TetraFunction;
import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.search.SearchResult;
import org.mule.extension.salesforce.internal.config.SalesforceConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.datasense.NativeSOQLMetadataCategoryResolver;
import org.mule.extension.salesforce.internal.datasense.SOSLMetadataCategoryResolver;
import org.mule.extension.salesforce.internal.datasense.SObjectMetadataCategoryResolver;
import org.mule.extension.salesforce.internal.datasense.query.SalesforceQueryTranslator;
import org.mule.extension.salesforce.internal.error.SalesforceErrorType;
import org.mule.extension.salesforce.internal.error.SearchOperationErrorTypeProvider;
import org.mule.extension.salesforce.internal.mapping.DozerMapper;
import org.mule.extension.salesforce.internal.mapping.factory.MapperFactory;
import org.mule.extension.salesforce.internal.operation.util.OperationUtil;
import org.mule.extension.salesforce.internal.operation.util.cmd.query.impl.QueryAllCmd;
import org.mule.extension.salesforce.internal.operation.util.cmd.query.impl.QueryCmd;
import org.mule.extension.salesforce.internal.service.SearchService;
import org.mule.extension.salesforce.internal.service.SearchServiceImpl;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSessionException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;
import org.mule.extension.salesforce.internal.service.exception.handlers.PaginationExceptionHandler;
import org.mule.extension.salesforce.internal.service.exception.handlers.UnexpectedErrorFaultHandler;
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
import org.mule.runtime.extension.api.dsql.QueryTranslator;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.metadata.NullQueryMetadataResolver;
import org.mule.runtime.extension.api.runtime.streaming.PagingProvider;

/**
 * SObjects search operations
 */
@Throws(SearchOperationErrorTypeProvider.class)
public class SearchOperations
    extends SalesforceOperations<SearchService> {

  /**
   * Passes the base class a constructor reference to SearchServiceImpl. The SearchService built
   * from it is the first argument of every execute lambda below, so no operation creates the
   * service itself.
   */
  public SearchOperations() {
    super(SearchServiceImpl::new);
  }

  /**
   * Builds the per-call execution builder and registers how each failure reaches Mule. Salesforce
   * unexpected-error faults go through UnexpectedErrorFaultHandler, send failures and invalid
   * sessions become CONNECTIVITY errors, invalid request data becomes INVALID_REQUEST_DATA, and
   * anything else becomes UNKNOWN. In this override the connection is read only by the fault
   * mapping, to get the resource owner id.
   */
  @Override
  protected InstanceExecutionBuilderFactory<SearchService, Object> newExecutionBuilderFactory(
                                                                                              SalesforceConfiguration config,
                                                                                              SOAPConnection connection) {
    // Each withExceptionHandler call returns the builder, so the mappings chain. None of the
    // handler lambdas returns normally; each one always throws the translated exception.
    return super.newExecutionBuilder(config, connection)
        .withExceptionHandler(UnexpectedErrorFault.class,
                              e -> {
                                // A new UnexpectedErrorFaultHandler is built for each failure from
                                // the connection's resource owner id, and whatever its handle
                                // method returns is what gets thrown in place of the raw fault.
                                throw new UnexpectedErrorFaultHandler(connection.getResourceOwnerId())
                                    .handle((UnexpectedErrorFault) e);
                              })
        .withExceptionHandler(UnableToSendRequestException.class,
                              e -> {
                                // Only the message is kept. It is copied into a new
                                // ConnectionException used as the cause, so the original exception
                                // and its stack trace are not chained.
                                throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY,
                                                          new ConnectionException(e.getMessage()));
                              })
        .withExceptionHandler(InvalidSessionException.class,
                              e -> {
                                // Mapped exactly like a send failure: reported as CONNECTIVITY,
                                // with a fresh ConnectionException cause carrying the same
                                // message.
                                throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY,
                                                          new ConnectionException(e.getMessage()));
                              })
        .withExceptionHandler(InvalidRequestDataException.class,
                              e -> {
                                // Unlike the two connectivity cases, the original exception is
                                // kept as the cause here.
                                throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
                              })
        .withExceptionHandler(Exception.class,
                              e -> {
                                // Exception.class is a supertype of every type mapped above, so
                                // this handler covers any failure they do not name and reports it
                                // as UNKNOWN, with the original exception as the cause.
                                throw new ModuleException(e.getMessage(), SalesforceErrorType.UNKNOWN, e);
                              })
        ;
  }

  /**
   * Runs the SOQL query in one service call and returns every row as a single list instead of
   * pages. The TetraFunction receives the service plus three bound values: the query text, the
   * parameter map, and the headers already turned into a Map<String,String>. The List<SObject> it
   * returns goes through SalesforceUtils.convertSObjectsToListOfMap, so callers get plain maps
   * rather than SObject instances.
   */
  @Deprecated
  @DisplayName("Non Paginated Query")
  @Query(entityResolver = SObjectMetadataCategoryResolver.class, nativeOutputResolver = NativeSOQLMetadataCategoryResolver.class,
      translator = SalesforceQueryTranslator.class)
  @OnException(PaginationExceptionHandler.class)
  public List<Map<String, Object>> nonPaginatedQuery(@Config SalesforceConfiguration config,
                                                     @Connection SOAPConnection connection,
                                                     @Text @MetadataKeyId String salesforceQuery,
                                                     @NullSafe @Optional @Content(primary = true) Map<String, String> parameters,
                                                     @ParameterGroup(
                                                         name = "RequestHeaders") RequestHeaders requestHeaders) {

    // The second argument of execute is the result mapper. The two-argument withParam overload
    // runs OperationUtil::prepareHeaders on the RequestHeaders group before the value reaches the
    // lambda, which matches the lambda's Map<String,String> headers type. Because of @NullSafe, an
    // omitted parameters map arrives as an empty map rather than null.
    return newExecutionBuilderFactory(config, connection)
        .execute((TetraFunction<SearchService, String, Map<String, String>, Map<String, String>, List<SObject>>) (
                                                                                                                  service, query,
                                                                                                                  queryParams,
                                                                                                                  headers) -> service
                                                                                                                      .nonPaginatedQuery(query,
                                                                                                                                         queryParams,
                                                                                                                                         headers),
                 SalesforceUtils::convertSObjectsToListOfMap)
        .withParam(salesforceQuery)
        .withParam(parameters)
        .withParam(requestHeaders, OperationUtil::prepareHeaders);
  }

  /**
   * Paged SOQL query. No connection parameter is declared, because the runtime supplies one each
   * time it asks the returned PagingProvider for a page; that is why null is passed to
   * newExecutionBuilderFactory. The HexaFunction forwards the configuration, query, parameter map,
   * unconverted RequestHeaders and a command class to SearchService.doQuery. Its return value is
   * the PagingProvider itself, so no result mapper is given.
   */
  @Query(entityResolver = SObjectMetadataCategoryResolver.class, nativeOutputResolver = NativeSOQLMetadataCategoryResolver.class,
      translator = SalesforceQueryTranslator.class)
  @OnException(PaginationExceptionHandler.class)
  public PagingProvider<SOAPConnection, Map<String, Object>> query(@Config SalesforceConfiguration config,
                                                                   @Text @MetadataKeyId String salesforceQuery,
                                                                   @NullSafe @Optional @Content(
                                                                       primary = true) Map<String, String> parameters,
                                                                   @ParameterGroup(
                                                                       name = "RequestHeaders") RequestHeaders requestHeaders) {

    // The five withParam calls must stay in the order of the lambda's parameters after service:
    // config, query, parameters, headers, command class. QueryCmd.class is bound as a value, not
    // instantiated here, and it is the only binding that differs from queryAll.
    return newExecutionBuilderFactory(config, null)
        .execute((HexaFunction<SearchService, SalesforceConfiguration, String, Map<String, String>, RequestHeaders, Class, PagingProvider<SOAPConnection, Map<String, Object>>>) (
                                                                                                                                                                                service,
                                                                                                                                                                                sfConfig,
                                                                                                                                                                                query,
                                                                                                                                                                                queryParams,
                                                                                                                                                                                headers,
                                                                                                                                                                                cmdClass) -> service
                                                                                                                                                                                    .doQuery(sfConfig,
                                                                                                                                                                                             query,
                                                                                                                                                                                             queryParams,
                                                                                                                                                                                             headers,
                                                                                                                                                                                             cmdClass))
        .withParam(config)
        .withParam(salesforceQuery)
        .withParam(parameters)
        .withParam(requestHeaders)
        .withParam(QueryCmd.class);
  }

  /**
   * Identical to query except for one binding: QueryAllCmd.class is passed to doQuery as the
   * command class instead of QueryCmd.class.
   */
  @Query(entityResolver = SObjectMetadataCategoryResolver.class, nativeOutputResolver = NativeSOQLMetadataCategoryResolver.class,
      translator = SalesforceQueryTranslator.class)
  @OnException(PaginationExceptionHandler.class)
  public PagingProvider<SOAPConnection, Map<String, Object>> queryAll(@Config SalesforceConfiguration config,
                                                                      @Text @MetadataKeyId String salesforceQuery,
                                                                      @NullSafe @Optional @Content(
                                                                          primary = true) Map<String, String> parameters,
                                                                      @ParameterGroup(
                                                                          name = "RequestHeaders") RequestHeaders requestHeaders) {

    // Headers are bound as the RequestHeaders object itself, not through
    // OperationUtil::prepareHeaders, because both the lambda and doQuery take RequestHeaders.
    return newExecutionBuilderFactory(config, null)
        .execute((HexaFunction<SearchService, SalesforceConfiguration, String, Map<String, String>, RequestHeaders, Class, PagingProvider<SOAPConnection, Map<String, Object>>>) (
                                                                                                                                                                                service,
                                                                                                                                                                                sfConfig,
                                                                                                                                                                                query,
                                                                                                                                                                                queryParams,
                                                                                                                                                                                headers,
                                                                                                                                                                                cmdClass) -> service
                                                                                                                                                                                    .doQuery(sfConfig,
                                                                                                                                                                                             query,
                                                                                                                                                                                             queryParams,
                                                                                                                                                                                             headers,
                                                                                                                                                                                             cmdClass))
        .withParam(config)
        .withParam(salesforceQuery)
        .withParam(parameters)
        .withParam(requestHeaders)
        .withParam(QueryAllCmd.class);
  }

  /**
   * Returns only the first record of the query result. It builds the same PagingProvider that
   * query does, with QueryCmd, and then requests a single page using this operation's own
   * connection. For example, a query matching three records yields the map for whichever one comes
   * first on that page, while a query matching none yields a new empty HashMap rather than null.
   */
  @Query(entityResolver = SObjectMetadataCategoryResolver.class, nativeOutputResolver = NativeSOQLMetadataCategoryResolver.class,
      translator = SalesforceQueryTranslator.class)
  @OnException(PaginationExceptionHandler.class)
  public Map<String, Object> querySingle(@Config SalesforceConfiguration config,
                                         @Connection SOAPConnection connection,
                                         @Text @MetadataKeyId String salesforceQuery,
                                         @NullSafe @Optional @Content(primary = true) Map<String, String> parameters,
                                         @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {

    // As in query, the builder is created with a null connection; the operation's real connection
    // is used only afterwards, in getPage.
    PagingProvider<SOAPConnection, Map<String, Object>> pagingProvider = newExecutionBuilderFactory(config, null)
        .execute((HexaFunction<SearchService, SalesforceConfiguration, String, Map<String, String>, RequestHeaders, Class, PagingProvider<SOAPConnection, Map<String, Object>>>) (
                                                                                                                                                                                service,
                                                                                                                                                                                sfConfig,
                                                                                                                                                                                query,
                                                                                                                                                                                queryParams,
                                                                                                                                                                                headers,
                                                                                                                                                                                cmdClass) -> service
                                                                                                                                                                                    .doQuery(sfConfig,
                                                                                                                                                                                             query,
                                                                                                                                                                                             queryParams,
                                                                                                                                                                                             headers,
                                                                                                                                                                                             cmdClass))
        .withParam(config)
        .withParam(salesforceQuery)
        .withParam(parameters)
        .withParam(requestHeaders)
        .withParam(QueryCmd.class);

    // Only one page is requested. Records after the first one on it are discarded, and no further
    // pages are fetched.
    return pagingProvider.getPage(connection).stream().findFirst().orElseGet(HashMap::new);
  }

  @Query(entityResolver = NullQueryMetadataResolver.class, nativeOutputResolver = SOSLMetadataCategoryResolver.class,
      translator = QueryTranslator.class)
  public SearchResult search(@Config SalesforceConfiguration config,
                             @Connection SOAPConnection connection,
                             @Text @MetadataKeyId String searchString,
                             @NullSafe @Optional @Content(primary = true) Map<String, String> parameters,
                             @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {

    // Two SearchResult types meet here. The lambda returns the fully qualified Partner API
    // com.sforce.soap.partner.SearchResult, and the DozerMapper built on
    // MapperFactory.objectMapperBased() copies it into the imported API SearchResult that the
    // operation returns.
    return newExecutionBuilderFactory(config, connection)
        .execute((TetraFunction<SearchService, String, Map<String, String>, Map<String, String>, com.sforce.soap.partner.SearchResult>) (
                                                                                                                                          service,
                                                                                                                                          query,
                                                                                                                                          queryParams,
                                                                                                                                          headers) -> service
                                                                                                                                              .search(query, queryParams, headers),
                 new DozerMapper<>(SearchResult.class, MapperFactory.objectMapperBased()))
        .withParam(searchString)
        .withParam(parameters)
        .withParam(requestHeaders, OperationUtil::prepareHeaders);
  }
}
