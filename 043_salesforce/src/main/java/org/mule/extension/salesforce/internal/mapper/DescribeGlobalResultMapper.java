/*
 * Converts a Partner API describeGlobal answer into the extension's DescribeGlobalResult. The
 * encoding and maximum batch size are copied first. Each sObject summary is then rebuilt as a
 * DescribeGlobalSObjectResult with its flags, names, labels and key prefix. The output list keeps
 * the order of the input array, so the n-th entry still describes the n-th sObject.
 */
package org.mule.extension.salesforce.internal.mapper;

import java.util.ArrayList;
import java.util.List;

import org.mule.extension.salesforce.api.metadata.DescribeGlobalResult;


/**
 * Maps describe global of the Partner API to the {@link DescribeGlobalResult} exposed by the Extension.
 */
public class DescribeGlobalResultMapper {

  /**
   * The argument must be non-null, since its getters are called directly.
   */
  public DescribeGlobalResult map(com.sforce.soap.partner.DescribeGlobalResult describeGlobalResultFromSalesforce) {
    DescribeGlobalResult result = new DescribeGlobalResult();
    result.setEncoding(describeGlobalResultFromSalesforce.getEncoding());
    result.setMaxBatchSize(describeGlobalResultFromSalesforce.getMaxBatchSize());
    List<DescribeGlobalResult.DescribeGlobalSObjectResult> sobjects = new ArrayList<>();
    // The sObject array must be non-null, or this loop throws NullPointerException; an empty array
    // yields an empty list.
    for (com.sforce.soap.partner.DescribeGlobalSObjectResult fromSalesforce : describeGlobalResultFromSalesforce.getSobjects()) {
      DescribeGlobalResult.DescribeGlobalSObjectResult sobject = new DescribeGlobalResult.DescribeGlobalSObjectResult();
      // Every attribute is copied one to one, with booleans read through the is-getters; no value
      // is converted or defaulted.
      sobject.setActivateable(fromSalesforce.isActivateable());
      sobject.setAssociateEntityType(fromSalesforce.getAssociateEntityType());
      sobject.setAssociateParentEntity(fromSalesforce.getAssociateParentEntity());
      sobject.setCreateable(fromSalesforce.isCreateable());
      sobject.setCustom(fromSalesforce.isCustom());
      sobject.setCustomSetting(fromSalesforce.isCustomSetting());
      sobject.setDataTranslationEnabled(fromSalesforce.isDataTranslationEnabled());
      sobject.setDeepCloneable(fromSalesforce.isDeepCloneable());
      sobject.setDeletable(fromSalesforce.isDeletable());
      sobject.setDeprecatedAndHidden(fromSalesforce.isDeprecatedAndHidden());
      sobject.setFeedEnabled(fromSalesforce.isFeedEnabled());
      sobject.setHasSubtypes(fromSalesforce.isHasSubtypes());
      sobject.setIdEnabled(fromSalesforce.isIdEnabled());
      sobject.setIsInterface(fromSalesforce.isIsInterface());
      sobject.setIsSubtype(fromSalesforce.isIsSubtype());
      sobject.setKeyPrefix(fromSalesforce.getKeyPrefix());
      sobject.setLabel(fromSalesforce.getLabel());
      sobject.setLabelPlural(fromSalesforce.getLabelPlural());
      sobject.setLayoutable(fromSalesforce.isLayoutable());
      sobject.setMergeable(fromSalesforce.isMergeable());
      sobject.setMruEnabled(fromSalesforce.isMruEnabled());
      sobject.setName(fromSalesforce.getName());
      sobject.setQueryable(fromSalesforce.isQueryable());
      sobject.setReplicateable(fromSalesforce.isReplicateable());
      sobject.setRetrieveable(fromSalesforce.isRetrieveable());
      sobject.setSearchable(fromSalesforce.isSearchable());
      sobject.setTriggerable(fromSalesforce.isTriggerable());
      sobject.setUndeletable(fromSalesforce.isUndeletable());
      sobject.setUpdateable(fromSalesforce.isUpdateable());
      sobjects.add(sobject);
    }
    // The list is attached only after every sObject has been mapped, so a failure partway through
    // returns no result at all.
    result.setSobjects(sobjects);
    return result;
  }
}
