package org.mule.extension.salesforce.internal.datasense.util.converter;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.mule.extension.salesforce.internal.datasense.util.converter.impl.Base64ValueConverter;
import org.mule.extension.salesforce.internal.datasense.util.converter.impl.UnknownValueConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service that allow us to convert a value given as input to be the correct type in the SObject.
 */
public class FieldValueConverterServiceImpl implements FieldValueConverterService {

  private static final Logger logger = LoggerFactory.getLogger(FieldValueConverterServiceImpl.class);

  /**
   * Keyed by exact field name; adding a converter for a name already present replaces the earlier
   * one.
   */
  private Map<String, ValueConverter> convertersMap = new HashMap<>();

  /**
   * Add the converter that represents the specified field name.
   *
   * @param fieldName the name of the field to be added.
   * @param valueConverter the converter for he specified field.
   */
  public void addConverterForField(String fieldName, ValueConverter valueConverter) {
    // Null or empty names are logged and dropped rather than thrown.
    if (!StringUtils.isEmpty(fieldName)) {
      convertersMap.put(fieldName, valueConverter);
    } else {
      logger.error("Field name for which you want to add converter cannot be null or empty");
    }
  }

  /**
   * Takes a {@link String} value and converts it to the right type for the field of the specified SObject type.
   *
   * @param fieldName the name of the field to find the converter.
   * @return a value for the SObject with the proper type.
   */
  @Override
  public Object convertValueForField(String sobjectType, String fieldName, Object valueAsObject) {
    // Lookup is case-sensitive. When it misses, sobjectType is dereferenced, so it must not be
    // null on that path.
    ValueConverter valueConverter = getValueConverterByFieldName(fieldName);
    // fall back to a default converter when none was registered for the field
    if (valueConverter == null && sobjectType.equals("Attachment") && fieldName.equals("Body")) {
      valueConverter = new Base64ValueConverter();
    } else if (valueConverter == null) {
      valueConverter = new UnknownValueConverter();
    }
    return valueConverter.convertValue(valueAsObject);
  }

  public ValueConverter getValueConverterByFieldName(String fieldName) {
    return convertersMap.get(fieldName);
  }

}
