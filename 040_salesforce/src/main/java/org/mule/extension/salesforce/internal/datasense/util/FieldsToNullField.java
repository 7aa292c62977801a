package org.mule.extension.salesforce.internal.datasense.util;

import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeSObjectDTO;

/**
 * Represents the "fieldsToNull" parameter, used to specify the fields that are about to be nulled
 */
public class FieldsToNullField extends DescribeSObjectDTO.FieldDTO {

  /**
   * The name is fixed, so this field is always keyed "fieldsToNull" whatever else is set on it.
   */
  private static final String FIELDS_TO_NULL_FIELD_NAME = "fieldsToNull";

  @Override
  public String getName() {
    return FIELDS_TO_NULL_FIELD_NAME;
  }
}
