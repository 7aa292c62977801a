/*
 * Starts a paged query through the search service's plain query call, forwarding template,
 * parameters and headers as given. SFPagingDelegate uses the result as its first page and follows
 * its locator for the rest.
 */
package org.mule.extension.salesforce.internal.operation.util.cmd.query.impl;

import com.sforce.soap.partner.QueryResult;
import com.sforce.ws.ConnectionException;

import java.util.Map;

import org.mule.extension.salesforce.internal.operation.util.cmd.query.IQueryCmd;
import org.mule.extension.salesforce.internal.service.SearchService;

public class QueryCmd implements IQueryCmd {

  @Override
  public QueryResult query(SearchService searchService, String template, Map<String, String> parameters,
                           Map<String, Object> requestHeaders)
      throws ConnectionException {
    return searchService.query(template, parameters, requestHeaders);
  }

}
