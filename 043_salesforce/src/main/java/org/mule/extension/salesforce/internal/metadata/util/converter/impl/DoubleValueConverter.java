/*
 * Parses a value's string form into a Double, returning null when the input is null or not a
 * number.
 */
package org.mule.extension.salesforce.internal.metadata.util.converter.impl;

import org.mule.extension.salesforce.internal.metadata.util.converter.ValueConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DoubleValueConverter implements ValueConverter {

  private static final Logger logger = LoggerFactory.getLogger(DoubleValueConverter.class);

  @Override
  public Object convertValue(Object valueAsObject) {
    // string value is kept
    String valueAsString = valueAsObject != null ? valueAsObject.toString() : null;

    Double convertedValue = null;

    // Double.valueOf trims surrounding whitespace and accepts exponents, so " 1e3 " gives 1000.0.
    // Null or bad text is logged at debug level and yields null.
    try {
      convertedValue = Double.valueOf(valueAsString);
    } catch (NumberFormatException e) {
      logger.debug("Invalid value to be converted: {}", valueAsString, e);
    } catch (NullPointerException e) {
      logger.debug("Invalid value to be converted: {}", valueAsString, e);
    }

    return convertedValue;
  }

}
