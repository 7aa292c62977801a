package org.mule.extension.salesforce.internal.operation.util;

import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.sobject.SObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.mule.extension.salesforce.api.error.SalesforceErrorType;
import org.mule.extension.salesforce.internal.config.SalesforceConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.operation.util.cmd.query.IQueryCmd;
import org.mule.extension.salesforce.internal.service.SearchServiceImpl;
import org.mule.extension.salesforce.internal.service.exception.ExceptionMessages;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.streaming.PagingProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link org.mule.runtime.extension.api.runtime.streaming.PagingProvider} implementation for salesforce queries.
 *
 * <p>
 * This class defines how query results are paged through.
 */
public class SFPagingDelegate implements PagingProvider<SOAPConnection, Map<String, Object>> {

  private static final Logger logger = LoggerFactory.getLogger(SFPagingDelegate.class);

  private final IQueryCmd queryCmd;
  private final String template;
  private final Map<String, String> parameters;
  private final SalesforceConfiguration config;
  /**
   * The same headers go with the first query and with every later queryMore call.
   */
  private Map<String, Object> requestHeaders;


  // Paging state for this operation.
  private PageIterator pageIterator = new PageIterator();

  /**
   * No query is sent here; the first query runs when a page or the total is first requested.
   */
  public SFPagingDelegate(SalesforceConfiguration config, String template, Map<String, String> parameters,
                          Map<String, Object> requestHeaders, IQueryCmd queryCmd) {
    this.config = config;
    this.template = template;
    this.parameters = parameters;
    this.requestHeaders = requestHeaders;
    this.queryCmd = queryCmd;
  }


  /**
   * Operation that returns a collection of records (This is part of a Salesforce query result set).
   *
   * <p>
   * If there is not more records in the current set, this method will return an empty list, the main execution process must
   * detect that it needs to close the call.
   *
   * @param connection The connection to be used.
   */
  @Override
  public List<Map<String, Object>> getPage(SOAPConnection connection) {

    try {
      // The first call runs the initial query. An empty list is how the caller learns that paging
      // has ended.
      if (!pageIterator.hasNext(connection)) {
        logger.debug("Returning empty list as iteration has finished.");
        return Collections.emptyList();
      }
      // next returns the page already held and fetches the following one straight away, so the
      // next hasNext check sees fresh state.
      List<Map<String, Object>> items = SalesforceUtils.convertSObjectsToListOfMap(pageIterator.next(connection).getRecords());
      logger.debug("Returning current page with size: {}", items.size());
      return items;
    } catch (Exception e) {
      // Every failure, including UnableToGetNextPage, surfaces as an UNKNOWN ModuleException. Its
      // message is looked up by UnableToProcessNextPage's simple name.
      throw new ModuleException(ExceptionMessages.resolveExceptionMessage(UnableToProcessNextPage.class.getSimpleName()),
                                SalesforceErrorType.UNKNOWN, e);
    }
  }

  @Override
  public Optional<Integer> getTotalResults(SOAPConnection connection) {
    // This can trigger the initial query if no page has been read yet.
    return Optional.of(pageIterator.getSize(connection));
  }

  /**
   * Nothing has to be released when paging ends.
   *
   * @param connection The connection to be used.
   */
  @Override
  public void close(SOAPConnection connection) throws MuleException {
    // For the time being there is nothing that must be close here.
  }

  /**
   * Iterates over the pages of the query result.
   *
   */
  private class PageIterator {

    /**
     * This stays null until initialFetch runs, which every public method calls first.
     */
    private Integer size;
    private boolean isFirst = true;
    private QueryResult current;

    public int getSize(SOAPConnection connection) {
      initialFetch(connection);
      return size;
    }

    public boolean hasNext(SOAPConnection connection) {
      initialFetch(connection);
      // Iteration continues while the server reports more pages or the current page still holds
      // records.
      return !current.isDone() || !(current.getRecords().length == 0);
    }

    public QueryResult next(SOAPConnection connection) {
      initialFetch(connection);
      // Keep the page being returned before current moves on to the following one.
      final QueryResult result = current;

      if (current.isDone()) {
        // The server has no further pages, so current becomes an empty finished result.
        current = new QueryResult();
        current.setDone(true);
        current.setRecords(new SObject[0]);
      } else {
        try {
          logger.debug("Querying next page using locator: {}", current.getQueryLocator());
          current = new SearchServiceImpl(config, connection).queryMore(current.getQueryLocator(), requestHeaders);
        } catch (Exception e) {
          // The failure is wrapped here so it can leave next() unchecked; getPage wraps it again.
          throw new UnableToGetNextPage(ExceptionMessages.resolveExceptionMessage(UnableToGetNextPage.class.getSimpleName()), e);
        }
      }
      return result;
    }

    private void initialFetch(SOAPConnection connection) {
      // isFirst is cleared only after the query succeeds, so a failed first query is retried on
      // the next call.
      if (isFirst) {
        // first query
        current = queryCmd.query(new SearchServiceImpl(config, connection), template, parameters, requestHeaders);
        // The size is taken once from the first result, and later pages never change it.
        size = current.getSize();
        isFirst = false;
      }
    }
  }

}
