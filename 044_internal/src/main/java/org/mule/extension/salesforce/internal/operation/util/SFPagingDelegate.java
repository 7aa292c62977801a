/*
 * Pages through SOQL results from the Salesforce SOAP partner API and converts each batch of
 * SObject records into a list of maps. The inner PageIterator runs the query command lazily on
 * first use and keeps the current QueryResult. Each next call returns that result and replaces it
 * with the following batch through queryMore, using the result's query locator. getTotalResults
 * reports the size from the first result, and calling it first also triggers the query.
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
import org.mule.extension.salesforce.internal.logger.ConnectorLogger;
import org.mule.extension.salesforce.internal.logger.ConnectorLoggerImpl;
import org.mule.extension.salesforce.internal.operation.util.cmd.query.IQueryCmd;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;
import org.mule.runtime.extension.api.runtime.streaming.PagingProvider;

/**
 * {@link PagingProvider} for SOQL queries returning Salesforce Partner-API SObject results.
 */
public class SFPagingDelegate implements PagingProvider<SalesforceConnection, Map<String, Object>> {


  private static final ConnectorLogger logger = ConnectorLoggerImpl.newInstance(SFPagingDelegate.class);

  /**
   * Runs the first query from template and parameters; later pages come from queryMore, not from
   * this command.
   */
  private final IQueryCmd queryCmd;
  private final String template;
  private final Map<String, String> parameters;
  /**
   * Passed both to the initial query and to every queryMore call.
   */
  private Map<String, Object> requestHeaders;
  private PageIterator pageIterator = new PageIterator();
  private ReadTimeoutParams readTimeout;

  public SFPagingDelegate(String template, Map<String, String> parameters, Map<String, Object> requestHeaders,
                          ReadTimeoutParams readTimeout, IQueryCmd queryCmd) {
    logger.debug("SFPagingDelegate constructor called", () -> ConnectorLoggerImpl.quickMap(
            new Object[][] {
                              { "template", template },
                              { "parameters", parameters },
                              { "requestHeaders", requestHeaders }
        }));
    this.template = template;
    this.parameters = parameters;
    this.requestHeaders = requestHeaders;
    this.queryCmd = queryCmd;
    this.readTimeout = readTimeout;
  }

  /**
   * Converts the records of the batch returned by next; an empty list signals that iteration has
   * finished.
   */
  @Override
  public List<Map<String, Object>> getPage(SalesforceConnection connection) {
    if (!pageIterator.hasNext(connection)) {
      logger.debug("Returning empty list as iteration has finished");
      return Collections.emptyList();
    }
    List<Map<String, Object>> items =
        SalesforceUtils.convertSObjectsToListOfMap(pageIterator.next(connection).getRecords(), connection);
    logger.debug("Returning current page", () -> ConnectorLoggerImpl.quickMap("pageSize", items.size()));
    return items;
  }

  /**
   * The size comes from the first QueryResult, so calling this before any page still runs the
   * query once.
   */
  @Override
  public Optional<Integer> getTotalResults(SalesforceConnection connection) {
    return Optional.of(pageIterator.getSize(connection));
  }

  @Override
  public void close(SalesforceConnection connection) {
    // Do nothing
  }

  public class PageIterator {

    private Integer size;
    private boolean isFirst = true;
    private QueryResult current;

    public int getSize(SalesforceConnection connection) {
      initialFetch(connection);
      return size;
    }

    /**
     * More remains while the server has not marked the result done, or while the current batch
     * still holds records.
     */
    public boolean hasNext(SalesforceConnection connection) {
      initialFetch(connection);
      return !current.isDone() || current.getRecords().length != 0;
    }

    /**
     * Returns the batch held now and, if more remains, fetches the following batch with the
     * current locator.
     */
    public QueryResult next(SalesforceConnection connection) {
      initialFetch(connection);
      QueryResult result = current;

      if (hasNext(connection)) {
        try {
          logger.debug("Querying next page", () -> ConnectorLoggerImpl.quickMap("queryLocator", current.getQueryLocator()));
          current = connection.getCoreService().queryMore(current.getQueryLocator(), requestHeaders, readTimeout);
        } catch (Exception e) {
          logger.error("querying next page", e);
          // A failure whose message contains the send-failure text maps to
          // UnableToSendRequestException; any other failure maps to UnableToGetNextPageException.
          if (e.getMessage() != null && e.getMessage().contains("Something went wrong while sending data to Salesforce.")) {
            throw new UnableToSendRequestException(e.getMessage(), e);
          }

          throw new UnableToGetNextPageException("Unable to retrieve next page.", e);
        }
      }

      return result;
    }

    /**
     * Runs the query command only on the first call, recording its size and first batch.
     */
    private void initialFetch(SalesforceConnection connection) {
      if (isFirst) {
        current = queryCmd.query(connection.getCoreService(), template, parameters, requestHeaders, readTimeout);
        size = current.getSize();
        isFirst = false;
      }
    }
  }
}
