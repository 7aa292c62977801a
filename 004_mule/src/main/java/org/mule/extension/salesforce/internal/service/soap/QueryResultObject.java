/*
 * Wraps a search query result together with the search service that produced it. It exposes the
 * current page of records, whether more remain, and the locator for fetching them.
 */
package org.mule.extension.salesforce.internal.service.soap;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.mule.extension.salesforce.internal.service.SearchService;
import org.mule.extension.salesforce.internal.service.dto.search.QueryResultDTO;

public class QueryResultObject {
  private final SearchService searchService;
  private QueryResultDTO queryResult;

  public QueryResultObject(QueryResultDTO queryResult, SearchService searchService) {
    Validate.notNull(queryResult, "Query result cannot be null.");
    Validate.notNull(searchService, "searchService cannot be null.");
    this.queryResult = queryResult;
    this.searchService = searchService;
  }

  public List<Map<String, Object>> getData() {
    return queryResult.getRecords();
  }

  public boolean hasMore() {
    // More records remain whenever the result is not marked done.
    return !queryResult.isDone();
  }

  /**
   * The locator identifies the server-side cursor for retrieving the next batch.
   */
  public String getQueryLocator() {
    return queryResult.getQueryLocator();
  }
}
