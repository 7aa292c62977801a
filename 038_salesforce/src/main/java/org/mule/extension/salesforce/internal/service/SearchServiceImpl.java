/*
 * Runs SOQL queries and text searches over the partner connection of the wrapped SOAP connection.
 * query, queryAll and search share one path. Each requires a non-null headers map and parameters,
 * rejects a blank query or template, applies the headers to the partner connection and fills
 * placeholders from parameters before sending. A null response then becomes
 * UnableToRetrieveResponseException, and query faults become InvalidRequestDataException.
 * nonPaginatedQuery builds on query and queryMore, following query locators until the result set
 * is done. doQuery only configures a paging provider through SFPagingDelegateBuilder.
 */
package org.mule.extension.salesforce.internal.service;

import com.garletia.connectors.commons.template.service.DefaultConnectorService;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.SearchResult;
import com.sforce.soap.partner.fault.ApiQueryFault;
import com.sforce.soap.partner.fault.InvalidQueryLocatorFault;
import com.sforce.soap.partner.sobject.ISObject;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.internal.config.SalesforceConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.operation.util.builders.SFPagingDelegateBuilder;
import org.mule.extension.salesforce.internal.service.exception.ExceptionMessages;
import org.mule.extension.salesforce.internal.service.exception.InvalidFieldException;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;
import org.mule.runtime.extension.api.runtime.streaming.PagingProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation for {@link org.mule.extension.salesforce.internal.service.SearchService}.
 **/
public class SearchServiceImpl
    extends DefaultConnectorService<SalesforceConfiguration, SOAPConnection> implements SearchService {

  /**
   * Used only for the debug messages in nonPaginatedQuery, each guarded by isDebugEnabled.
   */
  private static final Logger logger = LoggerFactory.getLogger(SearchServiceImpl.class);

  /**
   * Constructor used while creating the connection in order to initialize required fields.
   *
   * @param config     Connector configuration
   * @param connection Connection in use
   */
  public SearchServiceImpl(SalesforceConfiguration config, SOAPConnection connection) {
    super(config, connection);
  }

  @Override
  public QueryResult query(String salesforceQuery, Map<String, String> parameters,
                           Map<String, Object> requestHeadersMapping)
      throws ConnectionException {
    try {
      // Validation runs inside the try, but the catch below maps only ApiQueryFault and
      // InvalidQueryLocatorFault. A null headers or parameters map therefore still surfaces as
      // NullPointerException.
      checkRequestHeadersPreconditions(requestHeadersMapping);
      checkQueryDefinitionPreconditions(salesforceQuery, parameters);

      // Headers are applied before sending, and the connection returned here is the one used. If
      // it is null, no request is sent and the method ends in UnableToRetrieveResponseException.
      PartnerConnection partnerConnection =
          SalesforceUtils.addHeadersToPartnerConnection(getPartnerConnection(), requestHeadersMapping);

      QueryResult queryResult = null;

      // Only a null parameters map is rejected; an empty map passes the precondition.
      String soql = SalesforceUtils.replacePlaceholders(salesforceQuery, parameters);

      if (partnerConnection != null) {
        queryResult = partnerConnection.query(soql);
      }

      // A null response, whether from the server or from a missing connection, becomes
      // UnableToRetrieveResponseException with a message resolved from that exception's simple
      // name.
      return Optional.ofNullable(queryResult)
          .orElseThrow(() -> new UnableToRetrieveResponseException(ExceptionMessages.resolveExceptionMessage(
                                                                                           UnableToRetrieveResponseException.class
                                                                                               .getSimpleName())));
    } catch (ApiQueryFault | InvalidQueryLocatorFault e) {
      // Query and locator faults are rewrapped as InvalidRequestDataException with the fault as
      // cause. Other exceptions from the call propagate unchanged.
      throw new InvalidRequestDataException(
                                            ExceptionMessages.resolveExceptionMessage(InvalidRequestDataException.class
                                                .getSimpleName()),
                                            e);
    }

  }

  @Override
  public SObject[] nonPaginatedQuery(String salesforceQuery, Map<String, String> parameters,
                                     Map<String, Object> requestHeadersMapping)
      throws ConnectionException {

    // Runs before query, so the rewritten text is what gets validated and sent. A null query
    // passes through unchanged (containsIgnoreCase is false for null) and is then rejected by
    // checkQuery.
    salesforceQuery = resolveQuerySpecialCases(salesforceQuery);

    QueryResult qResult = query(salesforceQuery, parameters, requestHeadersMapping);

    // Records from the first page seed a mutable list that later pages are appended to.
    List<SObject> resultList = Stream.of(qResult.getRecords()).collect(Collectors.toList());

    // Paging is followed only when the first response reports a positive size. With size 0, the
    // first page's records are returned as they are.
    if (qResult.getSize() > 0) {
      if (logger.isDebugEnabled()) {
        logger.debug("First call to query returned {} records.", qResult.getSize());
      }

      // Loops until the server marks the result done, each time sending the previous result's
      // locator. For example, a first page of 2000 records with done false, then a page of 500
      // with done true, yields 2500 records after one queryMore call. A blank locator makes
      // queryMore return an empty, done result, which also ends the loop.
      while (!qResult.isDone()) {
        qResult = queryMore(qResult.getQueryLocator(), requestHeadersMapping);
        if (logger.isDebugEnabled()) {
          logger.debug("Retrieved {} records.", qResult.getRecords().length);
        }
        resultList.addAll(Stream.of(qResult.getRecords()).collect(Collectors.toList()));
      }
    }

    // Copied to an array in page order: first-page records, then each follow-up page.
    return resultList.toArray(new SObject[] {});
  }

  private void checkQueryDefinitionPreconditions(String template, Map<String, String> parameters) {
    // Parameters may be empty but not null; the query text must not be null, empty or
    // whitespace-only.
    Objects.requireNonNull(parameters, "Query definition's parameters cannot be null.");
    checkQuery(template);
  }

  @Override
  public QueryResult queryAll(String salesforceQuery, Map<String, String> parameters,
                              Map<String, Object> requestHeadersMapping)
      throws ConnectionException {

    // Mirrors query step for step; only the partner call differs, using queryAll instead of query.
    try {
      checkRequestHeadersPreconditions(requestHeadersMapping);
      checkQueryDefinitionPreconditions(salesforceQuery, parameters);

      PartnerConnection partnerConnection =
          SalesforceUtils.addHeadersToPartnerConnection(getPartnerConnection(), requestHeadersMapping);

      QueryResult queryResult = null;
      String soql = SalesforceUtils.replacePlaceholders(salesforceQuery, parameters);
      if (partnerConnection != null) {
        queryResult = partnerConnection.queryAll(soql);
      }

      return Optional.ofNullable(queryResult)
          .orElseThrow(() -> new UnableToRetrieveResponseException(ExceptionMessages.resolveExceptionMessage(
                                                                                           UnableToRetrieveResponseException.class
                                                                                               .getSimpleName())));
    } catch (ApiQueryFault | InvalidQueryLocatorFault e) {
      throw new InvalidRequestDataException(
                                            ExceptionMessages.resolveExceptionMessage(InvalidRequestDataException.class
                                                .getSimpleName()),
                                            e);
    }
  }

  @Override
  public QueryResult queryMore(String queryLocator, Map<String, Object> requestHeadersMapping)
      throws ConnectionException {
    try {
      // Headers are checked and applied before the locator is examined, so a null headers map
      // fails even when there is nothing left to fetch.
      checkRequestHeadersPreconditions(requestHeadersMapping);

      PartnerConnection partnerConnection =
          SalesforceUtils.addHeadersToPartnerConnection(getPartnerConnection(), requestHeadersMapping);

      QueryResult queryResult = null;

      // Without a locator there is nothing more to fetch
      if (StringUtils.isBlank(queryLocator)) {
        // The synthetic result is marked done with size 0 and an empty, not null, records array. A
        // paging loop therefore stops, and code that reads getRecords().length or streams the
        // records gets no null.
        QueryResult emptyResult = new QueryResult();
        emptyResult.setDone(true);
        emptyResult.setQueryLocator(null);
        emptyResult.setSize(0);
        emptyResult.setRecords(new ISObject[0]);
        return emptyResult;
      }

      if (partnerConnection != null) {
        // Fetches the page that follows the position held by queryLocator; an
        // InvalidQueryLocatorFault from the server is rewrapped below.
        queryResult = partnerConnection.queryMore(queryLocator);
      }

      return Optional.ofNullable(queryResult)
          .orElseThrow(() -> new UnableToRetrieveResponseException(ExceptionMessages.resolveExceptionMessage(
                                                                                           UnableToRetrieveResponseException.class
                                                                                               .getSimpleName())));
    } catch (ApiQueryFault | InvalidQueryLocatorFault e) {
      throw new InvalidRequestDataException(
                                            ExceptionMessages.resolveExceptionMessage(InvalidRequestDataException.class
                                                .getSimpleName()),
                                            e);
    }
  }

  @Override
  public SearchResult search(String template, Map<String, String> parameters,
                             Map<String, Object> requestHeadersMapping)
      throws ConnectionException {
    try {
      checkRequestHeadersPreconditions(requestHeadersMapping);
      // Parameters are checked inline with their own message. checkSearchTemplate reports a blank
      // template as a missing search string, not a missing query.
      Objects.requireNonNull(parameters, "Search definition's parameters cannot be null.");
      checkSearchTemplate(template);

      PartnerConnection partnerConnection =
          SalesforceUtils.addHeadersToPartnerConnection(getPartnerConnection(), requestHeadersMapping);

      SearchResult searchResult = null;

      String soql = SalesforceUtils.replacePlaceholders(template, parameters);

      if (partnerConnection != null) {
        // A null search response is handled exactly like a null query response below.
        searchResult = partnerConnection.search(soql);
      }

      return Optional.ofNullable(searchResult)
          .orElseThrow(() -> new UnableToRetrieveResponseException(ExceptionMessages.resolveExceptionMessage(
                                                                                           UnableToRetrieveResponseException.class
                                                                                               .getSimpleName())));
    } catch (ApiQueryFault | InvalidQueryLocatorFault e) {
      throw new InvalidRequestDataException(
                                            ExceptionMessages.resolveExceptionMessage(InvalidRequestDataException.class
                                                .getSimpleName()),
                                            e);
    }
  }

  @Override
  public PagingProvider<SOAPConnection, Map<String, Object>> doQuery(SalesforceConfiguration config, String salesforceQuery,
                                                                     Map<String, String> parameters,
                                                                     RequestHeaders requestHeaders,
                                                                     Class queryCmdClass) {

    // Nothing is validated or sent in this method. The config argument, the query with its
    // parameters, the command class and the headers go only to the builder. build()'s result is
    // cast without a check to the paging provider type.
    return (PagingProvider<SOAPConnection, Map<String, Object>>) new SFPagingDelegateBuilder(config)
        .setQueryDefinition(salesforceQuery, parameters)
        .setQueryCmd(queryCmdClass)
        .setHeaders(requestHeaders)
        .build();
  }

  /**
   * Null is the only value rejected; an empty headers map passes.
   */
  private void checkRequestHeadersPreconditions(Map<String, Object> requestHeaders) {
    Objects.requireNonNull(requestHeaders, "Request headers cannot be null.");
  }

  private void checkQuery(String sfQuery) {
    // isBlank treats null, empty and whitespace-only text alike. The message is the resolved
    // IllegalArgumentException text with "Query string is missing!" appended directly, with no
    // separator.
    if (StringUtils.isBlank(sfQuery)) {
      throw new InvalidFieldException(
                                      ExceptionMessages.resolveExceptionMessage(IllegalArgumentException.class.getSimpleName())
                                          + "Query string is missing!");
    }
  }

  private void checkSearchTemplate(String sfQuery) {
    // Same blank rule as checkQuery, with "Search string is missing!" appended to the resolved
    // message instead.
    if (StringUtils.isBlank(sfQuery)) {
      throw new InvalidFieldException(
                                      ExceptionMessages.resolveExceptionMessage(IllegalArgumentException.class.getSimpleName())
                                          + "Search string is missing!");
    }
  }

  // count() is rewritten to count(Id) so records are returned for the non paginated query
  private String resolveQuerySpecialCases(String query) {
    // Matching ignores case, and Pattern.quote keeps the parentheses literal. So "SELECT COUNT()
    // FROM Account" becomes "SELECT count(Id) FROM Account", and every occurrence is replaced.
    if (StringUtils.containsIgnoreCase(query, "count()")) {
      return query.replaceAll("(?i)" + Pattern.quote("count()"), "count(Id)");
    }
    // Queries without count() are returned unchanged.
    return query;
  }

  /**
   * Read from the current connection on every call; this service caches nothing.
   */
  private PartnerConnection getPartnerConnection() {
    return getConnection().getPartnerConnection();
  }

}
