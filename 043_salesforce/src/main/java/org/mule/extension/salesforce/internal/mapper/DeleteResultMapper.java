package org.mule.extension.salesforce.internal.mapper;

import java.util.ArrayList;
import java.util.List;

import org.mule.extension.salesforce.api.core.Result;

import com.sforce.soap.partner.DeleteResult;

/**
 * Maps the delete results of the Partner API to the {@link Result}s exposed by the Extension, keeping their order.
 */
public class DeleteResultMapper {

  public List<Result> map(List<DeleteResult> deleteResultsFromSalesforce) {
    List<Result> results = new ArrayList<>();
    if (deleteResultsFromSalesforce != null) {
      for (DeleteResult deleteResultFromSalesforce : deleteResultsFromSalesforce) {
        Result result = new Result();
        result.setId(deleteResultFromSalesforce.getId());
        result.setSuccess(deleteResultFromSalesforce.isSuccess());
        result.setErrors(ResultMapperUtil.map(deleteResultFromSalesforce.getErrors()));
        results.add(result);
      }
    }
    return results;
  }
}
