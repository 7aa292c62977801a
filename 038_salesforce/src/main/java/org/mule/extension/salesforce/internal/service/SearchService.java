package org.mule.extension.salesforce.internal.service;

import com.garletia.connectors.commons.template.service.ConnectorService;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.SearchResult;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;

import java.util.Map;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.internal.config.SalesforceConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.runtime.extension.api.runtime.streaming.PagingProvider;

/**
 * Defines the contract for the Salesforce search service implementation.
 **/
public interface SearchService extends ConnectorService {

  /**
   * Executes a query after replacing the template parameters
   *
   * @param salesforceQuery       Salesforce query to execute (using Salesforce Object Query Language)
   * @param parameters            Parameters to replace at the template
   * @param requestHeadersMapping Headers mapping for each operation
   * @return {@link QueryResult} retrieved objects
   */
  com.sforce.soap.partner.QueryResult query(String salesforceQuery, Map<String, String> parameters,
                                            Map<String, Object> requestHeadersMapping)
      throws ConnectionException;

  /**
   * Executes a query and retrieves all the resulting records, following the query locators until done
   *
   * @param salesforceQuery       Salesforce query to execute (using Salesforce Object Query Language)
   * @param parameters            Parameters to replace at the template
   * @param requestHeadersMapping Headers mapping for each operation
   * @return all the retrieved objects
   */
  SObject[] nonPaginatedQuery(String salesforceQuery, Map<String, String> parameters, Map<String, Object> requestHeadersMapping)
      throws ConnectionException;

  /**
   * Executes a query against the specified SObject and returns data that is either deleted
   * or deleted objects with children deleted in a hierarchical relationship.
   *
   * @param salesforceQuery       Salesforce query to execute (using Salesforce Object Query Language)
   * @param parameters            Parameters to replace at the template
   * @param requestHeadersMapping Headers mapping for each operation
   * @return {@link QueryResult} retrieved objects
   */
  QueryResult queryAll(String salesforceQuery, Map<String, String> parameters,
                       Map<String, Object> requestHeadersMapping)
      throws ConnectionException;

  /**
   * Retrieves the next batch of objects from a query. Use this call to
   * retrieve additional records if a previous query response contains
   * more records.
   *
   * @param queryLocator          The identifier for the position within the query result set from
   *                              which to start retrieving additional query results. Either specify this parameter
   *                              or a request header if continuing a query.
   * @param requestHeadersMapping Request headers to be applied to the query
   * @return {@link QueryResult} containing the query result
   */
  QueryResult queryMore(String queryLocator, Map<String, Object> requestHeadersMapping)
      throws ConnectionException;

  /**
   * Executes a text search in all your organization's data that has been indexed
   *
   * @param searchTemplate        template used to execute the search
   * @param parameters            the parameters that will be replaced in the template
   * @param requestHeadersMapping Headers mapping for each operation
   * @return {@link SearchResult} the result of the search
   */
  SearchResult search(String searchTemplate, Map<String, String> parameters,
                      Map<String, Object> requestHeadersMapping)
      throws ConnectionException;

  /**
   * Instantiates a paging Provider for Salesforce.
   *
   * @param config                the configuration used to build the paging delegate
   * @param salesforceQuery       query String or query template to use while executing the query
   * @param parameters            a map with the parameters in case a query template is used
   * @param requestHeaders        the operation requestHeaders
   * @param queryCmdClass         Class used to execute the query
   * @return a new instance of {@link PagingProvider}
   */
  PagingProvider<SOAPConnection, Map<String, Object>> doQuery(SalesforceConfiguration config, String salesforceQuery,
                                                              Map<String, String> parameters, RequestHeaders requestHeaders,
                                                              Class queryCmdClass);
}
