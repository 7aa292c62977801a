package org.mule.extension.salesforce.internal.mapper;

import java.util.ArrayList;
import java.util.List;

import org.mule.extension.salesforce.api.metadata.MetadataResult;

import com.sforce.soap.metadata.DeleteResult;

/**
 * Maps the delete results of the Metadata API to the {@link MetadataResult}s exposed by the Extension, keeping their order.
 */
public class DeleteMetadataResultMapper {

  public List<MetadataResult> map(List<DeleteResult> deleteResultsFromSalesforce) {
    List<MetadataResult> results = new ArrayList<>();
    for (DeleteResult deleteResultFromSalesforce : deleteResultsFromSalesforce) {
      MetadataResult result = new MetadataResult();
      result.setFullName(deleteResultFromSalesforce.getFullName());
      result.setSuccess(deleteResultFromSalesforce.isSuccess());
      result.setErrors(ResultMapperUtil.map(deleteResultFromSalesforce.getErrors()));
      results.add(result);
    }
    return results;
  }
}
