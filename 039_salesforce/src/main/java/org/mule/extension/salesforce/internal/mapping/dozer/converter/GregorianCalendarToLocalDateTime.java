/*
 * Dozer converter between GregorianCalendar and LocalDateTime that reads wall-clock values in the
 * JVM default time zone in both directions, so the calendar's own zone is dropped on the way to
 * LocalDateTime.
 */
package org.mule.extension.salesforce.internal.mapping.dozer.converter;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.GregorianCalendar;

import org.dozer.DozerConverter;

public class GregorianCalendarToLocalDateTime extends DozerConverter<GregorianCalendar, LocalDateTime> {

  public GregorianCalendarToLocalDateTime() {
    super(GregorianCalendar.class, LocalDateTime.class);
  }

  @Override
  public LocalDateTime convertTo(GregorianCalendar gregorianCalendar, LocalDateTime localDateTime) {
    return LocalDateTime.ofInstant(gregorianCalendar.getTime().toInstant(), ZoneId.systemDefault());
  }

  /**
   * A local time inside a daylight-saving gap is moved forward by the length of the gap.
   */
  @Override
  public GregorianCalendar convertFrom(LocalDateTime localDateTime, GregorianCalendar gregorianCalendar) {
    return GregorianCalendar.from(ZonedDateTime.of(localDateTime, ZoneId.systemDefault()));
  }
}
