/*
 * Adapts a Salesforce query to Mule's paging contract, turning each fetched QueryResult into a
 * list of field maps. The command object runs the first query lazily, on the first call to getPage
 * or getTotalResults. Later pages come from queryMore, using the query locator of the result held
 * before. All paging state lives in one PageIterator per instance and is never reset, so a
 * delegate makes a single pass over a single query, with calls made in sequence.
 */
package org.mule.extension.salesforce.internal.operation.util;

import com.sforce.soap.partner.QueryResult;
import com.sforce.ws.ConnectionException;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.mule.extension.salesforce.internal.config.SalesforceConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.operation.util.cmd.query.IQueryCmd;
import org.mule.extension.salesforce.internal.service.SearchServiceImpl;
import org.mule.extension.salesforce.internal.service.exception.ExceptionMessages;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;
import org.mule.extension.salesforce.internal.service.exception.handlers.UnexpectedErrorFaultHandler;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;
import org.mule.runtime.extension.api.runtime.streaming.PagingProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Iterator for Salesforce Query/Search response fetched with several paged requests.
 */
public class SFPagingDelegate implements PagingProvider<SOAPConnection, Map<String, Object>> {

  private static final Logger logger = LoggerFactory.getLogger(SFPagingDelegate.class);

  /**
   * Chooses which search-service call produces the first page; the request headers are also reused
   * for every queryMore.
   */
  private final IQueryCmd queryCmd;
  private final String template;
  private final Map<String, String> parameters;
  private final SalesforceConfiguration config;
  private Map<String, Object> requestHeaders;

  private PageIterator pageIterator = new PageIterator();

  public SFPagingDelegate(SalesforceConfiguration config, String template, Map<String, String> parameters,
                          Map<String, Object> requestHeaders, IQueryCmd queryCmd) {
    this.config = config;
    this.template = template;
    this.parameters = parameters;
    this.requestHeaders = requestHeaders;
    this.queryCmd = queryCmd;
  }

  @Override
  public List<Map<String, Object>> getPage(SOAPConnection connection) {
    try {
      if (!pageIterator.hasNext(connection)) {
        logger.debug("Returning empty list as iteration has finished.");
        return Collections.emptyList();
      }

      List<Map<String, Object>> items = SalesforceUtils.convertSObjectsToListOfMap(pageIterator.next(connection).getRecords());
      logger.debug("Returning current page with size: {}", items.size());
      return items;
    } catch (InvalidRequestDataException e) {
      throw new InvalidRequestDataException(ExceptionMessages
          .resolveExceptionMessage(InvalidRequestDataException.class.getSimpleName()), e);
    } catch (ConnectionException e) {
      // A ConnectionException here comes from the initial query. It is converted by the fault
      // handler tied to this connection's resource owner.
      throw new UnexpectedErrorFaultHandler(connection.getResourceOwnerId()).handle(e);
    }
  }

  @Override
  public Optional<Integer> getTotalResults(SOAPConnection connection) {
    try {
      return Optional.of(pageIterator.getSize(connection));
    } catch (ConnectionException e) {
      throw new UnexpectedErrorFaultHandler(connection.getResourceOwnerId()).handle(e);
    }
  }

  @Override
  public void close(SOAPConnection connection) {
    // Nothing to close.
  }

  private class PageIterator {

    private Integer size;

    private boolean isFirst = true;

    private QueryResult current;

    public int getSize(SOAPConnection connection) throws ConnectionException {
      initialFetch(connection);
      return size;
    }

    public boolean hasNext(SOAPConnection connection) throws ConnectionException {
      initialFetch(connection);
      // More remains while the server has not marked the result done, or while the held result
      // still carries records.
      return !current.isDone() || current.getRecords().length != 0;
    }

    /**
     * Returns the page held now. When hasNext holds, it replaces that page with the next one
     * fetched by its locator, so each call hands out one page and prefetches the following one.
     */
    public QueryResult next(SOAPConnection connection) throws ConnectionException {
      initialFetch(connection);
      QueryResult result = current;
      if (hasNext(connection)) {
        try {
          logger.debug("Querying next page using locator: {}", current.getQueryLocator());
          current = new SearchServiceImpl(config, connection).queryMore(current.getQueryLocator(), requestHeaders);
        } catch (Exception e) {
          // A failure whose message contains the send-error text becomes
          // UnableToSendRequestException; any other becomes UnableToGetNextPage.
          if (e.getMessage() != null && e.getMessage().contains("Something went wrong while sending data to Salesforce.")) {
            throw new UnableToSendRequestException(e.getMessage(), e);
          }
          throw new UnableToGetNextPage(ExceptionMessages.resolveExceptionMessage(UnableToGetNextPage.class.getSimpleName()), e);
        }
      }
      return result;
    }

    /**
     * Guarded by isFirst so the command's query runs once; every public method calls this first,
     * so any of them may issue the initial request.
     */
    private void initialFetch(SOAPConnection connection) throws ConnectionException {
      if (isFirst) {
        current = queryCmd.query(new SearchServiceImpl(config, connection), template, parameters, requestHeaders);
        size = current.getSize();
        isFirst = false;
      }
    }
  }

}
