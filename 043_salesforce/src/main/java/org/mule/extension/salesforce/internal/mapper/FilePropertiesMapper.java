/*
 * Copies each Metadata API file description, in list order, into a new Extension FileProperties,
 * one output per input and field by field. Only the manageable state changes form, from an enum to
 * its text. A null input list gives an empty list rather than null.
 */
package org.mule.extension.salesforce.internal.mapper;

import java.util.ArrayList;
import java.util.List;

import org.mule.extension.salesforce.api.metadata.FileProperties;

/**
 * Maps the components that list metadata gives to the {@link FileProperties} exposed by the Extension.
 */
public class FilePropertiesMapper {

  public List<FileProperties> map(List<com.sforce.soap.metadata.FileProperties> filePropertiesFromSalesforce) {
    List<FileProperties> result = new ArrayList<>();
    // A null list is treated as no components, so callers can iterate the result without checking
    // for null.
    if (filePropertiesFromSalesforce != null) {
      for (com.sforce.soap.metadata.FileProperties fromSalesforce : filePropertiesFromSalesforce) {
        FileProperties fileProperties = new FileProperties();
        fileProperties.setCreatedById(fromSalesforce.getCreatedById());
        fileProperties.setCreatedByName(fromSalesforce.getCreatedByName());
        fileProperties.setCreatedDate(fromSalesforce.getCreatedDate());
        fileProperties.setFileName(fromSalesforce.getFileName());
        fileProperties.setFullName(fromSalesforce.getFullName());
        fileProperties.setId(fromSalesforce.getId());
        fileProperties.setLastModifiedById(fromSalesforce.getLastModifiedById());
        fileProperties.setLastModifiedByName(fromSalesforce.getLastModifiedByName());
        fileProperties.setLastModifiedDate(fromSalesforce.getLastModifiedDate());
        // The enum is stored as its toString text, and a missing state stays null instead of
        // failing on toString.
        fileProperties.setManageableState(fromSalesforce.getManageableState() == null ? null : fromSalesforce.getManageableState().toString());
        fileProperties.setNamespacePrefix(fromSalesforce.getNamespacePrefix());
        fileProperties.setType(fromSalesforce.getType());
        result.add(fileProperties);
      }
    }
    return result;
  }
}
