/*
 * Runs the query through the search service's query call, passing template, parameters and headers
 * as given; its result is the first page, which SFPagingDelegate then continues with queryMore
 * using the result's query locator.
 */
package org.mule.extension.salesforce.internal.operation.util.cmd.query.impl;

import com.sforce.soap.partner.QueryResult;

import java.util.Map;

import org.mule.extension.salesforce.internal.operation.util.cmd.query.IQueryCmd;
import org.mule.extension.salesforce.internal.service.SearchService;

public class QueryCmd implements IQueryCmd {

  @Override
  public QueryResult query(SearchService searchService, String template, Map<String, String> parameters,
                           Map<String, Object> requestHeaders) {
    return searchService.query(template, parameters, requestHeaders);
  }
}
