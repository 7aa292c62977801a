/*
 * Runs SOQL queries, query continuations and SOSL searches over a PartnerConnection supplied by
 * the caller, and maps each raw result to a DTO with the BeanMapper. Each public method first
 * checks its inputs, then attaches the request headers through SalesforceUtils and uses the
 * connection that call returns. Query and search templates are filled by replacing ":key"
 * placeholders with values whose backslashes and quotes are escaped, and braces too for searches.
 * A connection error becomes UnableToSendRequestException. A null result, including when no
 * connection is available, becomes UnableToRetrieveResponseException.
 */
package org.mule.extension.salesforce.internal.service.soap;

import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.SearchResult;
import com.sforce.ws.ConnectionException;

import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.UnaryOperator;

import org.apache.commons.lang3.StringUtils;
import org.mule.extension.salesforce.internal.mapping.BeanMapper;
import org.mule.extension.salesforce.internal.service.SearchService;
import org.mule.extension.salesforce.internal.service.dto.search.QueryDefinitionDTO;
import org.mule.extension.salesforce.internal.service.dto.search.QueryResultDTO;
import org.mule.extension.salesforce.internal.service.dto.search.SearchDefinitionDTO;
import org.mule.extension.salesforce.internal.service.dto.search.SearchResultDTO;
import org.mule.extension.salesforce.internal.service.exception.ExceptionMessages;
import org.mule.extension.salesforce.internal.service.exception.InvalidFieldException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;

public class SOAPSearchService implements SearchService {

  /**
   * The only instance state; connections arrive with each call, so one instance can serve
   * different connections.
   */
  private BeanMapper beanMapper;

  public SOAPSearchService(BeanMapper beanMapper) {
    this.beanMapper = beanMapper;
  }

  /**
   * Checks headers and definition, fills the template, then runs it as a SOQL query on the
   * connection returned after the headers are added.
   */
  @Override
  public QueryResultDTO query(QueryDefinitionDTO queryDefinition, Map<String, Object> requestHeaders,
                              PartnerConnection partnerConnection) {
    checkRequestHeadersPreconditions(requestHeaders);
    checkQueryDefinitionPreconditions(queryDefinition);
    partnerConnection = SalesforceUtils.addHeadersToPartnerConnection(partnerConnection, requestHeaders);
    // Stays null when the connection is null, which leads to the UnableToRetrieveResponseException
    // below instead of a NullPointerException.
    QueryResult queryResult = null;
    String soql = replacePlaceholders(queryDefinition.getTemplate(), queryDefinition.getParameters(), this::escapeParameterValue);
    try {
      if (partnerConnection != null) {
        queryResult = partnerConnection.query(soql);
      }
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException(ExceptionMessages.resolveExceptionMessage(UnableToSendRequestException.class.getSimpleName()), e);
    }
    if (queryResult != null) {
      return beanMapper.map(queryResult, QueryResultDTO.class);
    }

    throw new UnableToRetrieveResponseException(ExceptionMessages.resolveExceptionMessage(UnableToRetrieveResponseException.class
        .getSimpleName()));
  }

  /**
   * Worked example: for template ":x :xy" with x=O'Neil and xy=v, keysByIndex is {3=xy, 0=x}.
   * Range [3,6) becomes v, giving ":x v", then [0,2) becomes O\'Neil, giving "O\'Neil v".
   */
  private String replacePlaceholders(String template, Map<String, String> parameters, UnaryOperator<String> escaper) {
    StringBuilder queryBuilder = new StringBuilder(template);
    // Every parameter key must occur in the template as ":key", and only its first whole occurrence
    // in the template is replaced. Replacing from the last one back keeps the earlier positions.
    TreeMap<Integer, String> keysByIndex = new TreeMap<>(Comparator.reverseOrder());
    // A key with no whole occurrence maps to -1, and the replace below then throws
    // StringIndexOutOfBoundsException. Several missing keys share -1 and overwrite each other in
    // the map.
    parameters.forEach((key, value) -> keysByIndex.put(indexOfPlaceholder(template, key), key));

    keysByIndex.forEach((startIndex, key) -> {
      String value = parameters.get(key);
      // The +1 covers the leading colon, so the whole ":key" is removed and not just the key.
      int endIndex = startIndex + key.length() + 1;
      queryBuilder.replace(startIndex, endIndex, escaper.apply(value));
    });
    return queryBuilder.toString();
  }

  /**
   * Finds the first ":key" not followed by a letter, digit or underscore, so key x skips the ":x"
   * inside ":xy". In ":xy :x" it returns 4, not 0. It returns -1 when no such occurrence exists.
   */
  private static int indexOfPlaceholder(String template, String key) {
    String placeholder = ":" + key;
    int index = template.indexOf(placeholder);
    while (index >= 0) {
      int end = index + placeholder.length();
      if (end == template.length()
          || !(Character.isLetterOrDigit(template.charAt(end)) || template.charAt(end) == '_')) {
        return index;
      }
      // Resuming one character after the rejected match lets a later occurrence of the placeholder
      // still be found.
      index = template.indexOf(placeholder, index + 1);
    }
    return index;
  }

  /**
   * Backslashes are doubled before quotes are escaped. The other order would double the backslash
   * just added, turning O'Neil into O\\'Neil instead of O\'Neil. A null value stays null.
   */
  private String escapeParameterValue(String value) {
    if (value == null) {
      return null;
    }
    return value.replace("\\", "\\\\").replace("'", "\\'");
  }

  /**
   * Adds backslashes before braces on top of the query escaping, since braces delimit the search
   * term in SOSL; null stays null.
   */
  private String escapeSearchParameterValue(String value) {
    String escaped = escapeParameterValue(value);
    return escaped == null ? null : escaped.replace("{", "\\{").replace("}", "\\}");
  }

  /**
   * A null definition or null parameters fail with NullPointerException; a blank template fails
   * with InvalidFieldException.
   */
  private void checkQueryDefinitionPreconditions(QueryDefinitionDTO queryDefinition) {
    Objects.requireNonNull(queryDefinition, "Query definition cannot be null.");
    Objects.requireNonNull(queryDefinition.getParameters(), "Query definition's parameters cannot be null.");
    checkQuery(queryDefinition.getTemplate());
  }

  /**
   * Identical to query except that it calls queryAll, which in the partner API also returns
   * deleted and archived records.
   */
  @Override
  public QueryResultDTO queryAll(QueryDefinitionDTO queryDefinition, Map<String, Object> requestHeaders,
                                 PartnerConnection partnerConnection) {
    checkRequestHeadersPreconditions(requestHeaders);
    checkQueryDefinitionPreconditions(queryDefinition);
    partnerConnection = SalesforceUtils.addHeadersToPartnerConnection(partnerConnection, requestHeaders);
    QueryResult queryResult = null;
    String soql = replacePlaceholders(queryDefinition.getTemplate(), queryDefinition.getParameters(), this::escapeParameterValue);
    try {
      if (partnerConnection != null) {
        queryResult = partnerConnection.queryAll(soql);
      }
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException(ExceptionMessages.resolveExceptionMessage(UnableToSendRequestException.class.getSimpleName()), e);
    }
    if (queryResult != null) {
      return beanMapper.map(queryResult, QueryResultDTO.class);
    }

    throw new UnableToRetrieveResponseException(ExceptionMessages.resolveExceptionMessage(UnableToRetrieveResponseException.class
        .getSimpleName()));
  }

  /**
   * Fetches the next batch for a locator from an earlier query. The locator is not validated and
   * no template substitution applies.
   */
  @Override
  public QueryResultDTO queryMore(String queryLocator, Map<String, Object> requestHeaders, PartnerConnection partnerConnection) {
    checkRequestHeadersPreconditions(requestHeaders);
    partnerConnection = SalesforceUtils.addHeadersToPartnerConnection(partnerConnection, requestHeaders);
    QueryResult queryResult = null;
    try {
      if (partnerConnection != null) {
        queryResult = partnerConnection.queryMore(queryLocator);
      }
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException(ExceptionMessages.resolveExceptionMessage(UnableToSendRequestException.class.getSimpleName()), e);
    }
    if (queryResult != null) {
      return beanMapper.map(queryResult, QueryResultDTO.class);
    }

    throw new UnableToRetrieveResponseException(ExceptionMessages.resolveExceptionMessage(UnableToRetrieveResponseException.class
        .getSimpleName()));
  }

  /**
   * Follows the same steps as query, but runs a search and maps a SearchResult to SearchResultDTO.
   */
  @Override
  public SearchResultDTO search(SearchDefinitionDTO searchDefinitionDTO, Map<String, Object> requestHeaders,
                                PartnerConnection partnerConnection) {
    checkRequestHeadersPreconditions(requestHeaders);
    checkSearchDefinitionPreconditions(searchDefinitionDTO);
    partnerConnection = SalesforceUtils.addHeadersToPartnerConnection(partnerConnection, requestHeaders);
    SearchResult searchResult = null;
    // Search templates go through the same ":key" substitution as queries, with braces escaped as well.
    String soql = replacePlaceholders(searchDefinitionDTO.getTemplate(), searchDefinitionDTO.getParameters(),
                                      this::escapeSearchParameterValue);
    try {
      if (partnerConnection != null) {
        searchResult = partnerConnection.search(soql);
      }
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException(ExceptionMessages.resolveExceptionMessage(UnableToSendRequestException.class.getSimpleName()), e);
    }
    if (searchResult != null) {
      return beanMapper.map(searchResult, SearchResultDTO.class);
    }

    throw new UnableToRetrieveResponseException(ExceptionMessages.resolveExceptionMessage(UnableToRetrieveResponseException.class
        .getSimpleName()));
  }

  /**
   * Same checks as for queries, with a search-specific message when the template is blank.
   */
  private void checkSearchDefinitionPreconditions(SearchDefinitionDTO searchDefinitionDTO) {
    Objects.requireNonNull(searchDefinitionDTO, "Search definition cannot be null.");
    Objects.requireNonNull(searchDefinitionDTO.getParameters(), "Search definition's parameters cannot be null.");
    checkSearchTemplate(searchDefinitionDTO.getTemplate());
  }

  private void checkRequestHeadersPreconditions(Map<String, Object> requestHeaders) {
    Objects.requireNonNull(requestHeaders, "Request headers cannot be null.");
  }

  /**
   * Null, empty and whitespace-only templates are all rejected. The message starts with the text
   * resolved for IllegalArgumentException, although InvalidFieldException is what gets thrown.
   */
  private void checkQuery(String sfQuery) {
    if (StringUtils.isBlank(sfQuery)) {
      throw new InvalidFieldException(ExceptionMessages.resolveExceptionMessage(IllegalArgumentException.class.getSimpleName())
          + "Query string is missing!");
    }
  }

  /**
   * Same check as checkQuery for search templates, differing only in its message suffix.
   */
  private void checkSearchTemplate(String sfQuery) {
    if (StringUtils.isBlank(sfQuery)) {
      throw new InvalidFieldException(ExceptionMessages.resolveExceptionMessage(IllegalArgumentException.class.getSimpleName())
          + "Search string is missing!");
    }
  }
}
