/*
 * Strategy for producing the first page of a paged query from a search service, so the pager can
 * swap which call starts the query.
 */
package org.mule.extension.salesforce.internal.operation.util.cmd.query;

import com.sforce.soap.partner.QueryResult;
import com.sforce.ws.ConnectionException;

import java.util.Map;

import org.mule.extension.salesforce.internal.service.SearchService;

public interface IQueryCmd {

  QueryResult query(SearchService searchService, String template, Map<String, String> parameters,
                    Map<String, Object> requestHeaders)
      throws ConnectionException;
}
