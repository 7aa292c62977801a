package org.mule.extension.salesforce.internal.mapper;

import com.sforce.soap.metadata.UpsertResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.mule.extension.salesforce.api.metadata.UpsertMetadataResult;

/**
 * Maps metadata API upsert results one to one, preserving their order.
 */
public class UpsertMetadataResultMapper {

  /**
   * Maps the list of {@link com.sforce.soap.metadata.UpsertResult} objects returned by the Salesforce SOAP API to a list of
   * {@link UpsertMetadataResult} objects exposed by the Extension.
   * 
   * @param upsertResultsFromSalesforce the list of {@link com.sforce.soap.metadata.UpsertResult} objects returned by Salesforce
   * @return a list of objects exposed to the Extension clients
   */
  public List<UpsertMetadataResult> map(List<UpsertResult> upsertResultsFromSalesforce) {
    List<UpsertMetadataResult> upsertResults = new ArrayList<>();
    // Null or empty input gives an empty list, never null.
    if (!CollectionUtils.isEmpty(upsertResultsFromSalesforce)) {
      for (UpsertResult upsertResultFromSalesforce : upsertResultsFromSalesforce) {
        UpsertMetadataResult upsertResultExposedToClient = new UpsertMetadataResult();

        upsertResultExposedToClient.setFullName(upsertResultFromSalesforce.getFullName());
        upsertResultExposedToClient.setCreated(upsertResultFromSalesforce.isCreated());
        upsertResultExposedToClient.setSuccess(upsertResultFromSalesforce.isSuccess());
        // Errors are always a list, and it is empty when Salesforce reports none.
        upsertResultExposedToClient.setErrors(ResultMapperUtil.map(upsertResultFromSalesforce.getErrors()));

        upsertResults.add(upsertResultExposedToClient);
      }
    }
    return upsertResults;
  }
}
