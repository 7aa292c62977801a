package org.mule.extension.salesforce.internal.mapper;

import java.util.ArrayList;
import java.util.List;

import org.mule.extension.salesforce.api.metadata.MetadataResult;

import com.sforce.soap.metadata.SaveResult;

/**
 * Maps the save results of the Metadata API to the {@link MetadataResult}s exposed by the Extension, keeping their order.
 */
public class SaveMetadataResultMapper {

  public List<MetadataResult> map(List<SaveResult> saveResultsFromSalesforce) {
    List<MetadataResult> results = new ArrayList<>();
    for (SaveResult saveResultFromSalesforce : saveResultsFromSalesforce) {
      results.add(map(saveResultFromSalesforce));
    }
    return results;
  }

  public MetadataResult map(SaveResult saveResultFromSalesforce) {
    MetadataResult result = new MetadataResult();
    result.setFullName(saveResultFromSalesforce.getFullName());
    result.setSuccess(saveResultFromSalesforce.isSuccess());
    result.setErrors(ResultMapperUtil.map(saveResultFromSalesforce.getErrors()));
    return result;
  }
}
