package org.mule.extension.salesforce.internal.datasense.util.converter;

/**
 * Service that allows to convert a value given as input to be the correct type in the SObject.
 */
public interface FieldValueConverterService {

  /**
   * Takes a {@link String} value and converts it to the right type for the field of the specified SObject type.
   *
   * @param fieldName the name of the field to find the converter.
   * @return a value for the SObject with the proper type.
   */
  Object convertValueForField(String sObjectType, String fieldName, Object valueAsObject);

}
