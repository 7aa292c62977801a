package org.mule.extension.salesforce.internal.mapper;

import java.util.Arrays;

import org.mule.extension.salesforce.api.core.MergeResult;

/**
 * Maps the merge result of the Partner API to the {@link MergeResult} exposed by the Extension.
 */
public class MergeResultMapper {

  public MergeResult map(com.sforce.soap.partner.MergeResult mergeResultFromSalesforce) {
    MergeResult mergeResult = new MergeResult();
    mergeResult.setId(mergeResultFromSalesforce.getId());
    mergeResult.setSuccess(mergeResultFromSalesforce.isSuccess());
    mergeResult.setErrors(ResultMapperUtil.map(mergeResultFromSalesforce.getErrors()));
    mergeResult.setMergedRecordIds(Arrays.asList(mergeResultFromSalesforce.getMergedRecordIds()));
    mergeResult.setUpdatedRelatedIds(Arrays.asList(mergeResultFromSalesforce.getUpdatedRelatedIds()));
    return mergeResult;
  }
}
