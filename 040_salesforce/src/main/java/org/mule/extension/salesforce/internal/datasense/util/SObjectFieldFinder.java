/*
 * Finds a field by describing the named sObject through the metadata service on each find call,
 * then scanning its fields for an exact, case-sensitive name match. A missing field raises
 * FieldNotFoundException naming both the field and the object. The search criteria and the schema
 * sit in instance fields between the three steps of find, so each call overwrites what the
 * previous call stored.
 */
package org.mule.extension.salesforce.internal.datasense.util;

import java.util.Optional;

import org.mule.extension.salesforce.internal.datasense.exception.FieldNotFoundException;
import org.mule.extension.salesforce.internal.service.MetadataAPIService;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeSObjectDTO;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;

public class SObjectFieldFinder implements FieldFinder {

  private MetadataAPIService metadataService;
  private DescribeSObjectDTO sObjectSchema;
  private String searchedField;
  private String classWithinToSearch;

  public SObjectFieldFinder(MetadataAPIService metadataService) {
    this.metadataService = metadataService;
  }

  @Override
  public DescribeSObjectDTO.FieldDTO find(String className, String fieldName) throws SalesforceException {
    setSearchCriterion(className, fieldName);
    retrieveFieldSchema();

    return findFieldWithinSchema();
  }

  private void setSearchCriterion(final String className, final String fieldName) {
    classWithinToSearch = className;
    searchedField = fieldName;
  }

  private void retrieveFieldSchema() {
    // Passes null as the second argument, where NativeQueryMetadataBuilder passes an empty map.
    sObjectSchema = metadataService.describeSObject(classWithinToSearch, null);
  }

  private DescribeSObjectDTO.FieldDTO findFieldWithinSchema() {
    return searchForFieldWithinSchema()
        .orElseThrow(() -> new FieldNotFoundException("Unable to find field: " + searchedField
            + " within description of: " + classWithinToSearch));
  }

  private Optional<DescribeSObjectDTO.FieldDTO> searchForFieldWithinSchema() {
    DescribeSObjectDTO.FieldDTO foundField = null;

    // The scan does not stop at a match, so if two fields shared a name the last one would win.
    for (DescribeSObjectDTO.FieldDTO field : sObjectSchema.getFields()) {
      if (field.getName().equals(searchedField)) {
        foundField = field;
      }
    }

    return Optional.ofNullable(foundField);
  }
}
