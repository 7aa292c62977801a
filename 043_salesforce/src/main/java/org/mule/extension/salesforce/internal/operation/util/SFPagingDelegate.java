/*
 * Pages through a SOAP query result for the streaming runtime, turning each batch of SObjects into
 * a list of maps. A private PageIterator runs the query command once on first use. Each page
 * request then returns the buffered QueryResult and, while more remains, fetches the next batch
 * with queryMore on its locator. The size of the first result is reported as the total.
 */
package org.mule.extension.salesforce.internal.operation.util;

import com.sforce.soap.partner.QueryResult;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.exception.operation.UnableToGetNextPageException;
import org.mule.extension.salesforce.internal.error.exception.service.UnableToSendRequestException;
import org.mule.extension.salesforce.internal.operation.util.cmd.query.IQueryCmd;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;
import org.mule.runtime.extension.api.runtime.streaming.PagingProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SFPagingDelegate
    implements
    PagingProvider<SalesforceConnection, Map<String, Object>> {

  private static final Logger logger = LoggerFactory.getLogger(SFPagingDelegate.class);

  /**
   * Runs only the first query, with the template, parameters, headers and timeout. Later batches
   * go through the core service's queryMore instead.
   */
  private final IQueryCmd queryCmd;
  private final String template;
  private final Map<String, String> parameters;
  private Map<String, Object> requestHeaders;
  private PageIterator pageIterator = new PageIterator();
  private ReadTimeoutParams readTimeout;


  public SFPagingDelegate(String template, Map<String, String> parameters, Map<String, Object> requestHeaders,
                          ReadTimeoutParams readTimeout, IQueryCmd queryCmd) {
    this.template = template;
    this.parameters = parameters;
    this.requestHeaders = requestHeaders;
    this.queryCmd = queryCmd;
    this.readTimeout = readTimeout;
  }

  @Override
  public List<Map<String, Object>> getPage(SalesforceConnection connection) {
    if (!pageIterator.hasNext(connection)) {
      logger.debug("Returning empty list as iteration has finished.");
      return Collections.emptyList();
    }

    List<Map<String, Object>> items = SalesforceUtils.convertSObjectsToListOfMap(pageIterator.next(connection).getRecords());

    logger.debug("Returning current page with size: {}", items.size());
    return items;
  }

  @Override
  public Optional<Integer> getTotalResults(SalesforceConnection connection) {
    // Calling this before any page triggers the initial query, so the size is known without
    // reading any records.
    return Optional.of(pageIterator.getSize(connection));
  }

  @Override
  public void close(SalesforceConnection connection) {

  }

  private class PageIterator {

    private Integer size;
    private boolean isFirst = true;
    private QueryResult current;

    public int getSize(SalesforceConnection connection) {
      initialFetch(connection);
      return size;
    }

    public boolean hasNext(SalesforceConnection connection) {
      initialFetch(connection);
      // True while the server reports more batches or the buffered batch still has records, so a
      // final non-empty batch is still returned.
      return !current.isDone() || current.getRecords().length != 0;
    }

    public QueryResult next(SalesforceConnection connection) {
      initialFetch(connection);
      QueryResult result = current;

      // The next batch is fetched before the buffered one is returned, so each call makes its
      // round trip one step ahead of what it hands back.
      if (hasNext(connection)) {
        try {
          logger.debug("Querying next page using locator: {}", current.getQueryLocator());
          current = connection.getCoreService().queryMore(current.getQueryLocator(), requestHeaders, readTimeout);
        } catch (Exception e) {
          // A failure whose message carries the send-failure text becomes
          // UnableToSendRequestException. Every other failure is wrapped as
          // UnableToGetNextPageException, keeping the cause.
          if (e.getMessage() != null && e.getMessage().contains("Something went wrong while sending data to Salesforce.")) {
            throw new UnableToSendRequestException(e.getMessage(), e);
          }
          throw new UnableToGetNextPageException("Unable to retrieve next page.", e);
        }
      }

      return result;
    }

    private void initialFetch(SalesforceConnection connection) {
      // isFirst is cleared only after the query and the size read succeed, so a failed first query
      // runs again on the next call.
      if (isFirst) {
        current = queryCmd.query(connection.getCoreService(), template, parameters, requestHeaders, readTimeout);
        size = current.getSize();
        isFirst = false;
      }
    }
  }
}
