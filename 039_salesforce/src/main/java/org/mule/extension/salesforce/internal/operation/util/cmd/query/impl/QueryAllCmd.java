/*
 * Runs the query through the search service's queryAll call, passing template, parameters and
 * headers as given; passing this class to QueryCmdFactory.getCmd selects it, and its result is the
 * first page that SFPagingDelegate continues.
 */
package org.mule.extension.salesforce.internal.operation.util.cmd.query.impl;

import com.sforce.soap.partner.QueryResult;

import java.util.Map;

import org.mule.extension.salesforce.internal.operation.util.cmd.query.IQueryCmd;
import org.mule.extension.salesforce.internal.service.SearchService;

public class QueryAllCmd implements IQueryCmd {

  @Override
  public QueryResult query(SearchService searchService, String template, Map<String, String> parameters,
                           Map<String, Object> requestHeaders) {
    return searchService.queryAll(template, parameters, requestHeaders);
  }
}
