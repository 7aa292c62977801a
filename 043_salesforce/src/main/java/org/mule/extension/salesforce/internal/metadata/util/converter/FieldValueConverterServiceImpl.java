/*
 * Converts raw field values by looking up a converter registered under the field's name. A
 * registered converter always wins. With none registered, an Attachment Body field is decoded as
 * base64 and any other field goes to UnknownValueConverter. Registrations live in a per-instance
 * HashMap.
 */
package org.mule.extension.salesforce.internal.metadata.util.converter;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.mule.extension.salesforce.internal.metadata.util.converter.impl.Base64ValueConverter;
import org.mule.extension.salesforce.internal.metadata.util.converter.impl.UnknownValueConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FieldValueConverterServiceImpl implements FieldValueConverterService {

  private static final Logger logger = LoggerFactory.getLogger(FieldValueConverterServiceImpl.class);

  private Map<String, ValueConverter> convertersMap = new HashMap<String, ValueConverter>();

  public void addConverterForField(String fieldName, ValueConverter valueConverter) {
    // A null or empty name is logged and dropped, so nothing is ever registered under it.
    if (!StringUtils.isEmpty(fieldName)) {
      convertersMap.put(fieldName, valueConverter);
    } else {
      logger.error("Field name for which you want to add converter cannot be null or empty");
    }
  }

  @Override
  public Object convertValueForField(String sobjectType, String fieldName, Object valueAsObject) {
    ValueConverter valueConverter = getValueConverterByFieldName(fieldName);
    if (valueConverter == null) {
      // This is reached only when no converter is registered. sobjectType must be non-null or
      // equals throws NullPointerException, and fieldName is compared only when the type is
      // Attachment.
      if (sobjectType.equals("Attachment") && fieldName.equals("Body")) {
        valueConverter = new Base64ValueConverter();
      } else {
        valueConverter = new UnknownValueConverter();
      }
    }
    return valueConverter.convertValue(valueAsObject);
  }

  public ValueConverter getValueConverterByFieldName(String fieldName) {
    return convertersMap.get(fieldName);
  }

}
