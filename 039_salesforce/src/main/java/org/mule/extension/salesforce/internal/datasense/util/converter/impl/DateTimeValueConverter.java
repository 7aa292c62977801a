/*
 * Parses a value's text form as an ISO-8601 date-time and returns a Calendar. When the text cannot
 * be parsed, it returns null.
 */
package org.mule.extension.salesforce.internal.datasense.util.converter.impl;

import java.util.Calendar;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.mule.extension.salesforce.internal.datasense.util.converter.ValueConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Date-time value converter.
 */
public class DateTimeValueConverter implements ValueConverter {

  private static final Logger logger = LoggerFactory.getLogger(DateTimeValueConverter.class);

  /**
   * A single shared parser is enough because Joda formatters are immutable and can be used from
   * many threads.
   */
  private static final DateTimeFormatter DATE_TIME_PARSER = ISODateTimeFormat.dateTimeParser();

  @Override
  public Object convertValue(Object valueAsObject) {
    String valueAsString = valueAsObject != null ? valueAsObject.toString() : null;
    Calendar convertedValue = null;
    try {
      // The parsed Joda DateTime is converted to a GregorianCalendar, which keeps the zone the
      // parser resolved.
      convertedValue = DATE_TIME_PARSER.parseDateTime(valueAsString).toGregorianCalendar();
    } catch (IllegalArgumentException e) {
      logger.debug("Invalid value to be converted: {}", valueAsString, e);
    } catch (NullPointerException e) {
      logger.debug("Invalid value to be converted: {}", valueAsString, e);
    }
    return convertedValue;
  }

}
