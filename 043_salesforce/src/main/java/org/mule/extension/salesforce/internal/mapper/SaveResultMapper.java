package org.mule.extension.salesforce.internal.mapper;

import java.util.ArrayList;
import java.util.List;

import org.mule.extension.salesforce.api.core.Result;

import com.sforce.soap.partner.SaveResult;

/**
 * Maps the save results of the Partner API to the {@link Result}s exposed by the Extension, keeping their order.
 */
public class SaveResultMapper {

  public List<Result> map(List<SaveResult> saveResultsFromSalesforce) {
    List<Result> results = new ArrayList<>();
    if (saveResultsFromSalesforce != null) {
      for (SaveResult saveResultFromSalesforce : saveResultsFromSalesforce) {
        results.add(map(saveResultFromSalesforce));
      }
    }
    return results;
  }

  public Result map(SaveResult saveResultFromSalesforce) {
    Result result = new Result();
    result.setId(saveResultFromSalesforce.getId());
    result.setSuccess(saveResultFromSalesforce.isSuccess());
    result.setErrors(ResultMapperUtil.map(saveResultFromSalesforce.getErrors()));
    return result;
  }
}
