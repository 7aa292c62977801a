package org.mule.extension.salesforce.internal.datasense.util;

import com.sforce.soap.partner.Field;

import java.util.stream.Stream;

import org.mule.extension.salesforce.internal.datasense.exception.FieldNotFoundException;
import org.mule.extension.salesforce.internal.service.MetadataService;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;

/**
 * This class do implements the {@link FieldFinder} interface using a {@link MetadataService}.
 *
 */
public class SObjectFieldFinder implements FieldFinder {

  private MetadataService metadataService;

  /**
   * Builds a new {@link SObjectFieldFinder} instance using a given {@link MetadataService}.
   *
   * @param metadataService {@link MetadataService}
   */
  public SObjectFieldFinder(MetadataService metadataService) {
    this.metadataService = metadataService;
  }

  /**
   * Get the SObject field description from the Salesforce API filtering by the SObject type and field name (example
   * {@code SObject.Field}).
   */
  @Override
  public Field find(String className, String fieldName) throws SalesforceException {
    // Unlike the query metadata builder, this matches the field name exactly, including case. A
    // missing field raises FieldNotFoundException rather than returning null.
    return Stream.of(metadataService.describeSObject(className, null).getFields())
        .filter(field -> field.getName().equals(fieldName)).findFirst()
        .orElseThrow(() -> new FieldNotFoundException("Unable to find field: " + fieldName + " within description of: "
            + className));
  }
}
