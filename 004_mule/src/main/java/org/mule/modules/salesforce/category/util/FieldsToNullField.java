/*
 * Describes an extra field whose name always reads "fieldsToNull", with every other property
 * inherited from the DTO field type.
 */
package org.mule.modules.salesforce.category.util;

import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeSObjectDTO;

/**
 * Extra field 'fieldsToNull'.
 */
public class FieldsToNullField extends DescribeSObjectDTO.FieldDTO {
  private static final String FIELDS_TO_NULL_FIELD_NAME = "fieldsToNull";

  /**
   * Ignores any name set on the inherited field.
   */
  @Override
  public String getName() {
    return FIELDS_TO_NULL_FIELD_NAME;
  }
}
