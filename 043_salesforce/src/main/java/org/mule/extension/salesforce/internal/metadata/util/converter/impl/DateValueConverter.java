/*
 * Parses a value's string form as an ISO-8601 date with Joda-Time and returns it as a
 * GregorianCalendar. It returns null when the input is null or not a valid date.
 */
package org.mule.extension.salesforce.internal.metadata.util.converter.impl;

import java.util.Calendar;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.mule.extension.salesforce.internal.metadata.util.converter.ValueConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateValueConverter implements ValueConverter {

  private static final Logger logger = LoggerFactory.getLogger(DateValueConverter.class);
  /**
   * This is a date-only parser, unlike the date-time one next to it. Joda formatters are
   * thread-safe, so one static instance is shared.
   */
  private static final DateTimeFormatter DATE_PARSER = ISODateTimeFormat.dateParser();

  @Override
  public Object convertValue(Object valueAsObject) {
    // string value is kept
    String valueAsString = valueAsObject != null ? valueAsObject.toString() : null;
    Calendar convertedValue = null;

    // Null or unparseable input is caught below and logged at debug level only. The method then
    // returns null rather than throwing.
    try {
      convertedValue = DATE_PARSER.parseDateTime(valueAsString).toGregorianCalendar();
    } catch (IllegalArgumentException e) {
      logger.debug("Invalid value to be converted: {}", valueAsString, e);
    } catch (NullPointerException e) {
      logger.debug("Invalid value to be converted: {}", valueAsString, e);
    }

    return convertedValue;
  }

}
