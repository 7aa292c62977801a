/*
 * Runs SOQL queries and SOSL searches over the partner SOAP connection. query, queryAll and search
 * first check the headers and the definition. They then fill the template's :name placeholders
 * with escaped parameter values and send the resulting text, while queryMore sends a locator
 * unchanged. A ConnectionException becomes UnableToSendRequestException, and a null reply,
 * including when no connection is set, becomes UnableToRetrieveResponseException. Replies are
 * mapped to DTOs through the BeanMapper.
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

/**
 * This class implements methods from {@link SearchService} interface. In this class requests are sent to {@link PartnerConnection}.
 *
 */
public class SOAPSearchService implements SearchService {

  private PartnerConnection partnerConnection;
  private BeanMapper beanMapper;

  public SOAPSearchService(PartnerConnection partnerConnection, BeanMapper beanMapper) {
    this.partnerConnection = partnerConnection;
    this.beanMapper = beanMapper;
  }

  /**
   * Placeholders are filled with escapeLiteral, which leaves braces alone, unlike the search path.
   */
  @Override
  public QueryResultDTO query(QueryDefinitionDTO queryDefinition, Map<String, Object> requestHeaders) {
    checkRequestHeadersPreconditions(requestHeaders);
    checkQueryDefinitionPreconditions(queryDefinition);

    QueryResult queryResult = null;
    String soql = replacePlaceholders(queryDefinition.getTemplate(), queryDefinition.getParameters(), SOAPSearchService::escapeLiteral);

    try {
      // With no connection the result stays null, so the method ends in
      // UnableToRetrieveResponseException rather than a NullPointerException.
      if (partnerConnection != null) {
        queryResult = partnerConnection.query(soql);
      }
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException(
                                             ExceptionMessages
                                                 .resolveExceptionMessage(UnableToSendRequestException.class.getSimpleName()),
                                             e);
    }

    if (queryResult != null) {
      return beanMapper.map(queryResult, QueryResultDTO.class);
    }
    throw new UnableToRetrieveResponseException(ExceptionMessages
        .resolveExceptionMessage(UnableToRetrieveResponseException.class.getSimpleName()));
  }

  /**
   * Replaces the first whole ":key" occurrence in the template for each parameter with its escaped value. Each key must
   * appear in the template: otherwise indexOf gives -1 and replace throws
   * StringIndexOutOfBoundsException. Substitution is purely textual, so the template must supply
   * the surrounding quotes.
   */
  private String replacePlaceholders(String template, Map<String, String> parameters, UnaryOperator<String> escaper) {
    StringBuilder queryBuilder = new StringBuilder(template);
    // Keys are ordered by position, highest first, so replacing a later placeholder never shifts
    // the start index of an earlier one. Example: in "a=':x' b=':y'" the keys map to 10 and 3. :y
    // is replaced first, so index 3 for :x is still correct even if :y's value is longer than
    // ":y".
    TreeMap<Integer, String> keysByIndex = new TreeMap<>(Comparator.reverseOrder());
    // Two keys that resolve to the same index share one entry, and the later put wins. Keys absent
    // from the template, for instance, all give -1.
    parameters.forEach((key, value) -> keysByIndex.put(indexOfPlaceholder(template, key), key));

    keysByIndex.forEach((startIndex, key) -> {
      String value = parameters.get(key);
      // Adds one for the leading colon: key "id" starting at 7 gives end index 10, covering the
      // three characters of ":id".
      int endIndex = startIndex + key.length() + 1;
      queryBuilder.replace(startIndex, endIndex, escaper.apply(value));
    });

    return queryBuilder.toString();
  }

  /**
   * Returns the first index where ":key" is not followed by a letter, digit or underscore, or -1.
   * For ":idx = :id" and key "id", the match at 0 is rejected because 'x' follows it. Index 7 is
   * returned because that placeholder ends the string.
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
      // Searching from index + 1 moves past the rejected match; the loop ends once indexOf returns
      // -1.
      index = template.indexOf(placeholder, index + 1);
    }
    return index;
  }

  // Escapes backslashes and single quotes so the value stays inside a quoted literal of the template.
  private static String escapeLiteral(String value) {
    // Backslashes are doubled before quotes get their backslash. The other order would double the
    // backslash just added, turning O'Brien into O\\'Brien instead of O\'Brien.
    return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
  }

  // Also escapes braces, which would otherwise end the FIND {...} clause of a search.
  private static String escapeSearchLiteral(String value) {
    String escaped = escapeLiteral(value);
    // Braces are escaped after escapeLiteral has run, so the backslashes added here are not
    // doubled again.
    return escaped == null ? null : escaped.replace("{", "\\{").replace("}", "\\}");
  }

  /**
   * The parameters map must be non-null even when the template has no placeholders, because
   * replacePlaceholders iterates over it.
   */
  private void checkQueryDefinitionPreconditions(QueryDefinitionDTO queryDefinition) {
    Objects.requireNonNull(queryDefinition, "Query definition cannot be null.");
    Objects.requireNonNull(queryDefinition.getParameters(), "Query definition's parameters cannot be null.");
    checkQuery(queryDefinition.getTemplate());
  }

  /**
   * Same as query except that the call is queryAll; validation, substitution and error mapping are
   * unchanged.
   */
  @Override
  public QueryResultDTO queryAll(QueryDefinitionDTO queryDefinition, Map<String, Object> requestHeaders) {
    checkRequestHeadersPreconditions(requestHeaders);
    checkQueryDefinitionPreconditions(queryDefinition);

    QueryResult queryResult = null;
    String soql = replacePlaceholders(queryDefinition.getTemplate(), queryDefinition.getParameters(), SOAPSearchService::escapeLiteral);

    try {
      if (partnerConnection != null) {
        queryResult = partnerConnection.queryAll(soql);
      }
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException(
                                             ExceptionMessages
                                                 .resolveExceptionMessage(UnableToSendRequestException.class.getSimpleName()),
                                             e);
    }

    if (queryResult != null) {
      return beanMapper.map(queryResult, QueryResultDTO.class);
    }
    throw new UnableToRetrieveResponseException(ExceptionMessages
        .resolveExceptionMessage(UnableToRetrieveResponseException.class.getSimpleName()));
  }

  /**
   * Only the headers are checked; the locator is passed through as given, with no substitution or
   * escaping.
   */
  @Override
  public QueryResultDTO queryMore(String queryLocator, Map<String, Object> requestHeaders) {
    checkRequestHeadersPreconditions(requestHeaders);
    QueryResult queryResult = null;
    try {
      if (partnerConnection != null) {
        queryResult = partnerConnection.queryMore(queryLocator);
      }
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException(
                                             ExceptionMessages
                                                 .resolveExceptionMessage(UnableToSendRequestException.class.getSimpleName()),
                                             e);
    }

    if (queryResult != null) {
      return beanMapper.map(queryResult, QueryResultDTO.class);
    }
    throw new UnableToRetrieveResponseException(ExceptionMessages
        .resolveExceptionMessage(UnableToRetrieveResponseException.class.getSimpleName()));
  }

  /**
   * The search template is substituted and escaped the same way as a query template, braces too,
   * then sent to the partner search call.
   */
  @Override
  public SearchResultDTO search(SearchDefinitionDTO searchDefinitionDTO, Map<String, Object> requestHeaders) {
    checkRequestHeadersPreconditions(requestHeaders);
    checkSearchDefinitionPreconditions(searchDefinitionDTO);
    SearchResult searchResult = null;
    String soql = replacePlaceholders(searchDefinitionDTO.getTemplate(), searchDefinitionDTO.getParameters(),
                                      SOAPSearchService::escapeSearchLiteral);
    try {
      if (partnerConnection != null) {
        searchResult = partnerConnection.search(soql);
      }
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException(
                                             ExceptionMessages
                                                 .resolveExceptionMessage(UnableToSendRequestException.class.getSimpleName()),
                                             e);
    }

    if (searchResult != null) {
      return beanMapper.map(searchResult, SearchResultDTO.class);
    }

    throw new UnableToRetrieveResponseException(ExceptionMessages
        .resolveExceptionMessage(UnableToRetrieveResponseException.class.getSimpleName()));
  }

  /**
   * Mirrors the query checks but reports a missing search string.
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
   * Blank covers null, empty and whitespace-only templates. The message is the resolved
   * IllegalArgumentException text with a suffix appended.
   */
  private void checkQuery(String sfQuery) {
    if (StringUtils.isBlank(sfQuery)) {
      throw new InvalidFieldException(ExceptionMessages.resolveExceptionMessage(IllegalArgumentException.class.getSimpleName())
          + "Query string is missing!");
    }
  }

  private void checkSearchTemplate(String sfQuery) {
    if (StringUtils.isBlank(sfQuery)) {
      throw new InvalidFieldException(ExceptionMessages.resolveExceptionMessage(IllegalArgumentException.class.getSimpleName())
          + "Search string is missing!");
    }
  }
}
