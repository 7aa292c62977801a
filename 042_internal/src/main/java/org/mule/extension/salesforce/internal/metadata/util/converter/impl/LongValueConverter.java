package org.mule.extension.salesforce.internal.metadata.util.converter.impl;

import org.mule.extension.salesforce.internal.metadata.util.converter.ValueConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LongValueConverter implements ValueConverter {

  private static final Logger logger = LoggerFactory.getLogger(LongValueConverter.class);

  /**
   * @param valueAsObject value to be converted to a long type.
   * @return a long object when the conversion is possible, or null
   */
  @Override
  public Object convertValue(Object valueAsObject) {
    // Any object is read through its toString form, so a Long, an Integer or a numeric String all
    // parse. For example "42" gives 42L, while "12.5" or a value beyond Long.MAX_VALUE gives null.
    String valueAsString = valueAsObject != null ? valueAsObject.toString() : null;
    Long convertedValue = null;
    // Parse failures are only logged at debug level. Callers get null instead of an exception and
    // must treat null as "not convertible".
    try {
      convertedValue = Long.valueOf(valueAsString);
    } catch (NumberFormatException e) {
      logger.debug("Invalid value to be converted: {}", valueAsString, e);
    } catch (NullPointerException e) {
      logger.debug("Invalid value to be converted: {}", valueAsString, e);
    }
    return convertedValue;
  }
}
