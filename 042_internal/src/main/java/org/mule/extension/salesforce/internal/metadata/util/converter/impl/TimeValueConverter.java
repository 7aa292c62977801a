/*
 * Converts any value to a Calendar by reading its string form as an ISO-8601 time of day. Input
 * that cannot be parsed, including null, is logged at debug level and yields null instead of an
 * exception.
 */
package org.mule.extension.salesforce.internal.metadata.util.converter.impl;

import java.util.Calendar;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.mule.extension.salesforce.internal.metadata.util.converter.ValueConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeValueConverter implements ValueConverter {

  private static final Logger logger = LoggerFactory.getLogger(TimeValueConverter.class);
  /**
   * Joda formatters are immutable and thread-safe, so one shared parser serves every call.
   */
  private static final DateTimeFormatter TIME_PARSER = ISODateTimeFormat.timeParser();

  /**
   * @param valueAsObject value to be converted to a time type.
   * @return a calendar object when the conversion is possible, or null
   */
  @Override
  public Object convertValue(Object valueAsObject) {
    // Only the toString form matters, so a String such as 10:15:30 parses while text like abc
    // fails.
    String valueAsString = valueAsObject != null ? valueAsObject.toString() : null;
    Calendar convertedValue = null;
    try {
      convertedValue = TIME_PARSER.parseDateTime(valueAsString).toGregorianCalendar();

    } catch (IllegalArgumentException e) {
      // Parse failures end here or in the next handler, leaving convertedValue null for the
      // caller.
      logger.debug("Invalid value to be converted: {}", valueAsString, e);

    } catch (NullPointerException e) {
      logger.debug("Invalid value to be converted: {}", valueAsString, e);
    }
    return convertedValue;
  }

}
