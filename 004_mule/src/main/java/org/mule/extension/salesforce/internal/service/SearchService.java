/*
 * Declares the search contract: running query or queryAll from a query definition, continuing a
 * result with queryMore, and running a search from a search definition, with each call carrying an
 * access token map.
 */
package org.mule.extension.salesforce.internal.service;

import java.util.Map;

import org.mule.extension.salesforce.internal.service.dto.search.QueryDefinitionDTO;
import org.mule.extension.salesforce.internal.service.dto.search.QueryResultDTO;
import org.mule.extension.salesforce.internal.service.dto.search.SearchDefinitionDTO;
import org.mule.extension.salesforce.internal.service.dto.search.SearchResultDTO;

public interface SearchService {

  QueryResultDTO query(QueryDefinitionDTO queryDefinition, Map<String, Object> accessToken);

  QueryResultDTO queryAll(QueryDefinitionDTO queryDefinition, Map<String, Object> accessToken);

  QueryResultDTO queryMore(String queryLocator, Map<String, Object> accessToken);

  SearchResultDTO search(SearchDefinitionDTO searchDefinitionDTO, Map<String, Object> accessToken);
}
