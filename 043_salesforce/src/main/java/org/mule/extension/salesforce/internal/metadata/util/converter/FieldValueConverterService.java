package org.mule.extension.salesforce.internal.metadata.util.converter;

/**
 * The {@link FieldValueConverterService} is responsible for finding the value converter of a certain
 * Field and convert the given value.
 *
 */
public interface FieldValueConverterService {

  /**
   * It finds the converter associated with the given field and applies the conversion of the value
   *
   * @param sObjectType object name related to the field
   * @param fieldName name of the field
   * @param value field value to be converted
   * @return converted value
   */
  Object convertValueForField(String sObjectType, String fieldName, Object value);
}
