package org.mule.extension.salesforce.internal.mapper;

import java.util.ArrayList;
import java.util.List;

import org.mule.extension.salesforce.api.core.UpsertResult;

/**
 * Maps the upsert results of the Partner API to the {@link UpsertResult}s exposed by the Extension, keeping their order.
 */
public class UpsertResultMapper {

  public List<UpsertResult> map(List<com.sforce.soap.partner.UpsertResult> upsertResultsFromSalesforce) {
    List<UpsertResult> results = new ArrayList<>();
    if (upsertResultsFromSalesforce != null) {
      for (com.sforce.soap.partner.UpsertResult upsertResultFromSalesforce : upsertResultsFromSalesforce) {
        UpsertResult result = new UpsertResult();
        result.setId(upsertResultFromSalesforce.getId());
        result.setSuccess(upsertResultFromSalesforce.isSuccess());
        result.setCreated(upsertResultFromSalesforce.isCreated());
        result.setErrors(ResultMapperUtil.map(upsertResultFromSalesforce.getErrors()));
        results.add(result);
      }
    }
    return results;
  }
}
