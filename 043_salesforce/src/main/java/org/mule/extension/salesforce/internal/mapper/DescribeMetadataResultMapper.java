/*
 * Converts a Metadata API describeMetadata answer into the extension's DescribeMetadataResult. The
 * organization namespace and the partial-save and test-required flags are copied, then each
 * metadata object type becomes a DescribeMetadataObject, in input order.
 */
package org.mule.extension.salesforce.internal.mapper;

import java.util.ArrayList;
import java.util.List;

import org.mule.extension.salesforce.api.metadata.DescribeMetadataResult;
import org.mule.extension.salesforce.api.metadata.DescribeMetadataResult.DescribeMetadataObject;

/**
 * Maps describe metadata of the Metadata API to the {@link DescribeMetadataResult} exposed by the Extension.
 */
public class DescribeMetadataResultMapper {

  public DescribeMetadataResult map(com.sforce.soap.metadata.DescribeMetadataResult fromSalesforce) {
    DescribeMetadataResult result = new DescribeMetadataResult();
    result.setOrganizationNamespace(fromSalesforce.getOrganizationNamespace());
    result.setPartialSaveAllowed(fromSalesforce.isPartialSaveAllowed());
    result.setTestRequired(fromSalesforce.isTestRequired());
    List<DescribeMetadataObject> metadataObjects = new ArrayList<>();
    // getMetadataObjects() must return an array, not null, or this loop throws
    // NullPointerException; an empty array leaves an empty list.
    for (com.sforce.soap.metadata.DescribeMetadataObject objectFromSalesforce : fromSalesforce.getMetadataObjects()) {
      DescribeMetadataObject metadataObject = new DescribeMetadataObject();
      // The child XML names go to the setter as the library returns them, with no conversion.
      metadataObject.setChildXmlNames(objectFromSalesforce.getChildXmlNames());
      metadataObject.setDirectoryName(objectFromSalesforce.getDirectoryName());
      metadataObject.setInFolder(objectFromSalesforce.isInFolder());
      metadataObject.setMetaFile(objectFromSalesforce.isMetaFile());
      metadataObject.setSuffix(objectFromSalesforce.getSuffix());
      metadataObject.setXmlName(objectFromSalesforce.getXmlName());
      metadataObjects.add(metadataObject);
    }
    result.setMetadataObjects(metadataObjects);
    return result;
  }
}
