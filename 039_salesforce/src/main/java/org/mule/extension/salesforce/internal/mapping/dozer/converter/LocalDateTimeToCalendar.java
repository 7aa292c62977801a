/*
 * Mirrors GregorianCalendarToLocalDateTime with the directions swapped and Calendar as the target,
 * using the JVM default zone on both sides.
 */
package org.mule.extension.salesforce.internal.mapping.dozer.converter;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.dozer.DozerConverter;

public class LocalDateTimeToCalendar extends DozerConverter<LocalDateTime, Calendar> {

  public LocalDateTimeToCalendar() {
    super(LocalDateTime.class, Calendar.class);
  }

  @Override
  public Calendar convertTo(LocalDateTime localDateTime, Calendar calendar) {
    return GregorianCalendar.from(ZonedDateTime.of(localDateTime, ZoneId.systemDefault()));
  }

  /**
   * Example: a calendar at 10:00 UTC, read in a UTC+2 default zone, gives 12:00.
   */
  @Override
  public LocalDateTime convertFrom(Calendar calendar, LocalDateTime localDateTime) {
    return LocalDateTime.ofInstant(calendar.getTime().toInstant(), ZoneId.systemDefault());
  }
}
