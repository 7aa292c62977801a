/*
 * Parses a value's text form as an ISO-8601 calendar date with no time part and returns a
 * Calendar. On failure it returns null.
 */
package org.mule.extension.salesforce.internal.datasense.util.converter.impl;

import java.util.Calendar;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.mule.extension.salesforce.internal.datasense.util.converter.ValueConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Date-value converter.
 */
public class DateValueConverter implements ValueConverter {

  private static final Logger logger = LoggerFactory.getLogger(DateValueConverter.class);

  /**
   * Uses the date-only ISO parser, so text with a time part is rejected here, unlike the date-time
   * converter.
   */
  private static final DateTimeFormatter DATE_PARSER = ISODateTimeFormat.dateParser();

  @Override
  public Object convertValue(Object valueAsObject) {
    String valueAsString = valueAsObject != null ? valueAsObject.toString() : null;
    Calendar convertedValue = null;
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
