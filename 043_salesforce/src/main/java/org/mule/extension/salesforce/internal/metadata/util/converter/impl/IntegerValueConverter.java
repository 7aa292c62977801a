/*
 * Parses a value's string form into an Integer, returning null when the input is null or not a
 * valid int.
 */
package org.mule.extension.salesforce.internal.metadata.util.converter.impl;

import org.mule.extension.salesforce.internal.metadata.util.converter.ValueConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntegerValueConverter implements ValueConverter {

  private static final Logger logger = LoggerFactory.getLogger(IntegerValueConverter.class);

  @Override
  public Object convertValue(Object valueAsObject) {
    // string value is kept
    String valueAsString = valueAsObject != null ? valueAsObject.toString() : null;

    Integer convertedValue = null;

    // Integer.valueOf does not trim and rejects decimals and overflow. " 5", "1.0" and
    // "3000000000" all end as null after a debug log.
    try {
      convertedValue = Integer.valueOf(valueAsString);
    } catch (NumberFormatException e) {
      logger.debug("Invalid value to be converted: {}", valueAsString, e);
    } catch (NullPointerException e) {
      logger.debug("Invalid value to be converted: {}", valueAsString, e);
    }

    return convertedValue;
  }

}
