/*
 * Feeds the records of a Salesforce query to the Mule streaming runtime one page at a time. It
 * starts from a result the caller has already fetched and returns its records on the first getPage
 * call. If the query is not done, it immediately fetches the next batch through SearchService,
 * using that result's query locator and the stored request headers. Once the final batch has been
 * handed out, a flag makes every later call return an empty list. The connection argument is never
 * used for fetching.
 */
package org.mule.extension.salesforce.internal;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.mule.extension.salesforce.api.error.SalesforceErrorType;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.service.SearchService;
import org.mule.extension.salesforce.internal.service.dto.search.QueryResultDTO;
import org.mule.extension.salesforce.internal.service.exception.ExceptionMessages;
import org.mule.modules.salesforce.exception.pagination.UnableToGetNextPage;
import org.mule.modules.salesforce.exception.pagination.UnableToProcessNextPage;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.streaming.PagingProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SFPagingDelegate implements PagingProvider<SOAPConnection, Map<String, Object>> {

  private static final Logger LOGGER = LoggerFactory.getLogger(SFPagingDelegate.class);

  private final SearchService searchService;
  private boolean lastPageReturned;
  private Map<String, Object> requestHeaders;
  private QueryResultDTO cachedQueryResult;

  public SFPagingDelegate(QueryResultDTO initialQueryResult, Map<String, Object> requestHeaders, SearchService searchService) {
    this.cachedQueryResult = initialQueryResult;
    this.requestHeaders = requestHeaders;
    this.searchService = searchService;
  }

  @Override
  public List<Map<String, Object>> getPage(SOAPConnection connection) {
    try {
      if (lastPageReturned) {
        LOGGER.debug("Returning empty list as iteration has finished.");
        return Collections.emptyList();
      }

      // The done flag is read before the records are returned, so the batch that completes the
      // query is still returned once. Example with two batches: the first call returns batch one
      // and fetches batch two, which is done. The second call returns batch two and fetches
      // nothing. The third call returns an empty list.
      lastPageReturned = cachedQueryResult.isDone();
      List<Map<String, Object>> currentPage = cachedQueryResult.getRecords();

      if (!lastPageReturned) {
        cachedQueryResult = queryMore();
      }

      LOGGER.debug("Returning current page with size: {}", currentPage.size());

      return currentPage;
    } catch (Exception e) {
      String exMsg = ExceptionMessages.resolveExceptionMessage(UnableToProcessNextPage.class.getSimpleName());
      LOGGER.error(exMsg, e);
      throw new ModuleException(exMsg, SalesforceErrorType.UNKNOWN, e);
    }
  }

  @NotNull
  private QueryResultDTO queryMore() {
    try {
      String queryLocator = cachedQueryResult.getQueryLocator();

      LOGGER.debug("Querying next page using locator: {}", queryLocator);

      return searchService.queryMore(queryLocator, requestHeaders);
    } catch (Exception e) {
      String exMsg = ExceptionMessages.resolveExceptionMessage(UnableToGetNextPage.class.getSimpleName());
      LOGGER.error(exMsg, e);
      throw new UnableToGetNextPage(exMsg, e);
    }
  }

  public void close() {
    cachedQueryResult = null;
  }

  @Override
  public Optional<Integer> getTotalResults(@NotNull SOAPConnection connection) {
    // Reports the size given by whichever result is cached at the moment of the call. After a
    // fetch, that is the latest batch, not the initial one.
    return Optional.of(cachedQueryResult.getSize());
  }

}
