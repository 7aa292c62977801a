package org.mule.extension.salesforce.internal.mapper;

import java.util.Arrays;

import org.mule.extension.salesforce.api.utility.GetUpdatedResult;

/**
 * Maps the updated records of the Partner API to the result exposed by the Extension.
 */
public class GetUpdatedResultMapper {

  public GetUpdatedResult map(com.sforce.soap.partner.GetUpdatedResult fromSalesforce) {
    GetUpdatedResult result = new GetUpdatedResult();
    result.setIds(fromSalesforce.getIds() == null ? null : Arrays.asList(fromSalesforce.getIds()));
    result.setLatestDateCovered(fromSalesforce.getLatestDateCovered());
    return result;
  }
}
