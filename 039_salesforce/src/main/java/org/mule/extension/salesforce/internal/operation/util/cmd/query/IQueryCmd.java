package org.mule.extension.salesforce.internal.operation.util.cmd.query;

import com.sforce.soap.partner.QueryResult;

import java.util.Map;

import org.mule.extension.salesforce.internal.service.SearchService;

/**
 * Interface to define the normalized behaviour of commands.
 * 
 */
public interface IQueryCmd {

  /**
   * Generic query definition for the specific query commands.
   * 
   * @param searchService the search service used to run the query.
   * 
   * @param template is the query expression.
   * 
   * @param parameters is the arguments for the query.
   * 
   * @param requestHeaders Request headers to be applied.
   * 
   * @return the query result.
   */
  public QueryResult query(SearchService searchService, String template, Map<String, String> parameters,
                           Map<String, Object> requestHeaders);

}
