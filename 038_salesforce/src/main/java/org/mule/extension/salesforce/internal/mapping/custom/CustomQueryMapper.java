/*
 * Converts query results between three shapes: the connector's QueryResult, QueryResultDTO, and
 * the SOAP partner API's QueryResult. map picks the conversion from the runtime type of the input
 * and the requested class. Each private helper builds a fresh object and copies the done flag,
 * query locator, records and size into it.
 */
package org.mule.extension.salesforce.internal.mapping.custom;

import org.mule.extension.salesforce.internal.mapping.BeanMapper;
import org.mule.extension.salesforce.internal.mapping.QueryResult;
import org.mule.extension.salesforce.internal.service.dto.search.QueryResultDTO;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;

public class CustomQueryMapper implements BeanMapper {

  @Override
  public <I, O> O map(I original, Class<O> destClass) {
    // The first two branches need both the input type and the exact destination class to match.
    // Any other input, whatever destClass is, falls through to the SOAP conversion and is cast to
    // the partner QueryResult.
    if (original instanceof QueryResultDTO && destClass.equals(QueryResult.class)) {
      return (O) queryResultDtoTOQueryResult((QueryResultDTO) original);
    } else if (original instanceof QueryResult && destClass.equals(QueryResultDTO.class)) {
      return (O) queryResultToQueryResultDTO(((QueryResult) original));
    } else {
      return (O) serviceQueryResultToQueryResultDTO(((com.sforce.soap.partner.QueryResult) original));
    }
  }

  private QueryResult queryResultDtoTOQueryResult(QueryResultDTO original) {
    QueryResult queryResult = new QueryResult();
    queryResult.setDone(original.isDone());
    queryResult.setQueryLocator(original.getQueryLocator());
    // The records are handed over as the getter returns them, with no conversion between the two
    // connector-side shapes.
    queryResult.setRecords(original.getRecords());
    queryResult.setSize(original.getSize());
    return queryResult;
  }

  private QueryResultDTO queryResultToQueryResultDTO(QueryResult original) {
    QueryResultDTO  queryResultDTO = new QueryResultDTO();
   queryResultDTO.setDone(original.isDone());
   queryResultDTO.setQueryLocator(original.getQueryLocator());
   queryResultDTO.setRecords(original.getRecords());
   queryResultDTO.setSize(original.getSize());
    return queryResultDTO;
  }

  private QueryResultDTO serviceQueryResultToQueryResultDTO(com.sforce.soap.partner.QueryResult original) {
    QueryResultDTO  queryResultDTO = new QueryResultDTO();
   queryResultDTO.setDone(original.isDone());
   queryResultDTO.setQueryLocator(original.getQueryLocator());
   // Only the SOAP path transforms records: SalesforceUtils turns the partner SObjects into a list
   // of maps.
   queryResultDTO.setRecords(SalesforceUtils.convertSObjectsToListOfMap(original.getRecords()));
   queryResultDTO.setSize(original.getSize());
    return queryResultDTO;
  }

}
