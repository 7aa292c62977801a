/*
 * Parses a value's text form into an Integer, and yields null when the text is null or not a whole
 * number.
 */
package org.mule.extension.salesforce.internal.datasense.util.converter.impl;

import org.mule.extension.salesforce.internal.datasense.util.converter.ValueConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Integer-value converter.
 */
public class IntegerValueConverter implements ValueConverter {

  private static final Logger logger = LoggerFactory.getLogger(IntegerValueConverter.class);

  @Override
  public Object convertValue(Object valueAsObject) {
    String valueAsString = valueAsObject != null ? valueAsObject.toString() : null;
    Integer convertedValue = null;
    try {
      // For example, "12" becomes 12, but "1.5" and "3000000000" (above the int range) both throw
      // NumberFormatException and end as null.
      convertedValue = Integer.valueOf(valueAsString);
    } catch (NumberFormatException e) {
      logger.debug("Invalid value to be converted: {}", valueAsString, e);
    } catch (NullPointerException e) {
      logger.debug("Invalid value to be converted: {}", valueAsString, e);
    }
    return convertedValue;
  }

}
