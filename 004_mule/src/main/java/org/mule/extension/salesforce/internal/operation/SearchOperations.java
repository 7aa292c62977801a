package org.mule.extension.salesforce.internal.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.error.SalesforceErrorType;
import org.mule.extension.salesforce.api.error.SearchOperationErrorTypeProvider;
import org.mule.extension.salesforce.api.search.SearchResult;
import org.mule.extension.salesforce.internal.SFPagingDelegate;
import org.mule.extension.salesforce.internal.config.CoreConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.datasense.SObjectMetadataCategoryResolver;
import org.mule.extension.salesforce.internal.datasense.query.SalesforceQueryTranslator;
import org.mule.extension.salesforce.internal.mapping.BeanMapper;
import org.mule.extension.salesforce.internal.mapping.factory.MapperFactory;
import org.mule.extension.salesforce.internal.operation.util.OperationUtil;
import org.mule.extension.salesforce.internal.service.SearchService;
import org.mule.extension.salesforce.internal.service.dto.search.QueryDefinitionDTO;
import org.mule.extension.salesforce.internal.service.dto.search.QueryResultDTO;
import org.mule.extension.salesforce.internal.service.dto.search.SearchDefinitionDTO;
import org.mule.extension.salesforce.internal.service.dto.search.SearchResultDTO;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;
import org.mule.extension.salesforce.internal.service.factory.ServiceFactory;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.Query;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Text;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.metadata.NullQueryMetadataResolver;
import org.mule.runtime.extension.api.runtime.streaming.PagingProvider;
import org.mule.util.CollectionUtils;

/**
 * Query and search operations. The query variants hand back an SFPagingDelegate, and the
 * non-paginated and single-row forms are built on top of query.
 */
public class SearchOperations {

  /**
   * Every operation obtains its SearchService from this factory, passing in the connection and the
   * mapper it chose.
   */
  private ServiceFactory serviceFactory = new ServiceFactory();

  /**
   * Executes a query in the remote repository and returns data objects that match a predefined criteria. It allows a filtered
   * search of records.
   * </p>
   * This operation fetches every page of the query and returns all the results together.
   *
   * @param configuration Basic core settings provided for the operations.
   * @param connection Establishes the active sesion in Salesforce.
   * @param parameters The parameters obtained from the message to complete the query filler.
   * @param salesforceQuery The query template to be executed.
   * @return All the results as found from the query.
   */
  @Query(entityResolver = NullQueryMetadataResolver.class, translator = SalesforceQueryTranslator.class)
  @Throws(SearchOperationErrorTypeProvider.class)
  @DisplayName("Non Paginated Query")
  public List<Map<String, Object>> nonPaginatedQuery(@Config CoreConfiguration configuration,
                                                     @Connection SOAPConnection connection,
                                                     @Content @Optional(defaultValue = "#[{}]") Map<String, String> parameters,
                                                     @MetadataKeyId String salesforceQuery,
                                                     @ParameterGroup(
                                                         name = "RequestHeaders") RequestHeaders requestHeaders) {

    // Reuses query so that header handling, the template and the first request stay the same for
    // both forms.
    PagingProvider<SOAPConnection, Map<String, Object>> paginator =
        query(configuration, connection, parameters, salesforceQuery, requestHeaders);

    List<Map<String, Object>> page = paginator.getPage(connection);
    List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
    // Collection ends at the first empty page. A provider that returned an empty page before its
    // last real one would cut the result short.
    while (!page.isEmpty()) {
      result.addAll(page);
      page = paginator.getPage(connection);
    }
    // Every page is held in memory at once, so the size of this list grows with the full size of
    // the query result.
    return result;
  }

  /**
   * Executes a query in the remote repository and returns data objects that match a predefined criteria. It allows a filtered
   * search of records.
   * </p>
   * This operation presents the result grouped by pages.
   *
   * @param configuration Basic core settings provided for the operations.
   * @param connection Establishes the active sesion in Salesforce.
   * @param parameters The parameters obtained from the message to complete the query filler.
   * @param salesforceQuery The query template to be executed.
   * @return The block of results as found from the query.
   */
  @Query(entityResolver = NullQueryMetadataResolver.class, translator = SalesforceQueryTranslator.class)
  @OutputResolver(output = SObjectMetadataCategoryResolver.class)
  @Throws(SearchOperationErrorTypeProvider.class)
  public PagingProvider<SOAPConnection, Map<String, Object>> query(@Config CoreConfiguration configuration,
                                                                   @Connection SOAPConnection connection,
                                                                   @Content @Optional(defaultValue = "#[{}]") Map<String, String> parameters,
                                                                   @Text @MetadataKeyId String salesforceQuery,
                                                                   @ParameterGroup(
                                                                       name = "RequestHeaders") RequestHeaders requestHeaders) {

    Map<String, Object> headers = OperationUtil.prepareHeaders(requestHeaders);
    // Query results go through the query-based mapper, and search uses the object-mapper-based
    // one. Swapping them changes the shape of the returned records.
    BeanMapper beanMapper = MapperFactory.customQueryBased();
    SearchService searchService = serviceFactory.searchService(connection, beanMapper);

    // The template and its parameters travel separately. When no content is given, parameters
    // default to an empty map, never null.
    QueryDefinitionDTO queryDefinitionDTO = new QueryDefinitionDTO();
    queryDefinitionDTO.setTemplate(salesforceQuery);
    queryDefinitionDTO.setParameters(parameters);

    // The first request runs right away, before the paging provider is returned. Errors in the
    // query or its parameters therefore surface from this operation, not during paging.
    QueryResultDTO queryResultDTO = searchService.query(queryDefinitionDTO, headers);
    // The delegate is given the first result together with the headers and service used to get it.
    return new SFPagingDelegate(queryResultDTO, headers, searchService);
  }

  /**
   * Retrieves records based on a filtered query, including records that have been deleted due to a merge or delete.
   *
   * @param configuration Basic core settings provided for the operations.
   * @param connection Establishes the active sesion in Salesforce.
   * @param parameters The parameters obtained from the message to complete the query filler.
   * @param salesforceQuery The query template to be executed.
   * @return The block of results as found from the query.
   */
  @Query(entityResolver = NullQueryMetadataResolver.class, translator = SalesforceQueryTranslator.class)
  @OutputResolver(output = SObjectMetadataCategoryResolver.class)
  @Throws(SearchOperationErrorTypeProvider.class)
  public PagingProvider<SOAPConnection, Map<String, Object>> queryAll(@Config CoreConfiguration configuration,
                                                                      @Connection SOAPConnection connection,
                                                                      @Content @Optional(defaultValue = "#[{}]") Map<String, String> parameters,
                                                                      @MetadataKeyId String salesforceQuery,
                                                                      @ParameterGroup(
                                                                          name = "RequestHeaders") RequestHeaders requestHeaders) {

    Map<String, Object> headers = OperationUtil.prepareHeaders(requestHeaders);
    BeanMapper beanMapper = MapperFactory.customQueryBased();
    SearchService searchService = serviceFactory.searchService(connection, beanMapper);

    QueryDefinitionDTO queryDefinitionDTO = new QueryDefinitionDTO();
    queryDefinitionDTO.setTemplate(salesforceQuery);
    queryDefinitionDTO.setParameters(parameters);

    // Same setup as query. Only the service call differs, so the two operations should change
    // together.
    QueryResultDTO queryResultDTO = searchService.queryAll(queryDefinitionDTO, headers);
    return new SFPagingDelegate(queryResultDTO, headers, searchService);
  }

  /**
   * Executes a query in the remote repository and returns data objects that match a predefined criteria. It allows a filtered
   * search of records.
   * </p>
   * This operation returns just a single row from the query.
   *
   * @param configuration Basic core settings provided for the operations.
   * @param connection Establishes the active sesion in Salesforce.
   * @param parameters The parameters obtained from the message to complete the query filler.
   * @param salesforceQuery The query template to be executed.
   * @return A single result from the query, if the query matched more than one element then it still returns only the first one
   *         for the specified order.
   */
  @Query(entityResolver = NullQueryMetadataResolver.class, translator = SalesforceQueryTranslator.class)
  @Throws(SearchOperationErrorTypeProvider.class)
  public Map<String, Object> querySingle(@Config CoreConfiguration configuration, @Connection SOAPConnection connection,
                                         @Content @Optional(defaultValue = "#[{}]") Map<String, String> parameters,
                                         @MetadataKeyId String salesforceQuery,
                                         @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {

    // Only the first page is fetched. Rows after the first are fetched in that page but never
    // returned.
    List<Map<String, Object>> results = query(configuration, connection, parameters, salesforceQuery, requestHeaders)
        .getPage(connection);

    // No matching row gives an empty map rather than null, so callers can read fields without a
    // null check.
    return CollectionUtils.isNotEmpty(results) ? results.get(0) : Collections.<String, Object>emptyMap();
  }

  /**
   * Searches the records that contain text matching a specific term.
   *
   * @param configuration Basic core settings provided for the operations.
   * @param connection Establishes the active sesion in Salesforce.
   * @param parameters The parameters obtained from the message to complete the SOQL filler.
   * @param searchString The query template to be executed.
   * @return The result of the search.
   */
  @OutputResolver(output = SObjectMetadataCategoryResolver.class)
  @Throws(SearchOperationErrorTypeProvider.class)
  public SearchResult search(@Config CoreConfiguration configuration, @Connection SOAPConnection connection,
                             @Content @Optional(defaultValue = "#[{}]") Map<String, String> parameters,
                             @MetadataKeyId String searchString,
                             @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {

    Map<String, Object> headers = OperationUtil.prepareHeaders(requestHeaders);
    // Search needs a mapper whose output is converted into SearchResult below, so the same mapper
    // is used for the service and for that conversion.
    BeanMapper beanMapper = MapperFactory.objectMapperBased();
    SearchService searchService = serviceFactory.searchService(connection, beanMapper);

    SearchDefinitionDTO searchDefinitionDTO = new SearchDefinitionDTO();
    searchDefinitionDTO.setTemplate(searchString);
    searchDefinitionDTO.setParameters(parameters);

    try {
      SearchResultDTO searchResultDTO = searchService.search(searchDefinitionDTO, headers);
      return beanMapper.map(searchResultDTO, SearchResult.class);
    } catch (UnableToSendRequestException e) {
      // A failure to send is reported as CONNECTIVITY.
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    } catch (UnableToRetrieveResponseException e) {
      // A failure to read the response is reported as INVALID_RESPONSE, which is not the
      // CONNECTIVITY used for the same exception in the metadata operations.
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_RESPONSE, e);
    }
  }
}
