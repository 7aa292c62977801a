/*
 * Parses a value's text form into a Double, and yields null when the text is null or not a number.
 */
package org.mule.extension.salesforce.internal.datasense.util.converter.impl;

import org.mule.extension.salesforce.internal.datasense.util.converter.ValueConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Double-value converter.
 */
public class DoubleValueConverter implements ValueConverter {

  private static final Logger logger = LoggerFactory.getLogger(DoubleValueConverter.class);

  @Override
  public Object convertValue(Object valueAsObject) {
    String valueAsString = valueAsObject != null ? valueAsObject.toString() : null;
    Double convertedValue = null;
    try {
      // For example, "3.5" becomes 3.5 and "1e3" becomes 1000.0, while "abc" throws
      // NumberFormatException.
      convertedValue = Double.valueOf(valueAsString);
    } catch (NumberFormatException e) {
      logger.debug("Invalid value to be converted: {}", valueAsString, e);
    } catch (NullPointerException e) {
      logger.debug("Invalid value to be converted: {}", valueAsString, e);
    }
    return convertedValue;
  }

}
