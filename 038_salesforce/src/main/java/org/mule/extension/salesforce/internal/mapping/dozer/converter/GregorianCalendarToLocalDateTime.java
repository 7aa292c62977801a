/*
 * Dozer converter between GregorianCalendar and LocalDateTime: the calendar's instant becomes
 * wall-clock time in the calendar's own zone, and a local value comes back as a calendar in the
 * JVM default zone.
 */
package org.mule.extension.salesforce.internal.mapping.dozer.converter;

import com.github.dozermapper.core.DozerConverter;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.GregorianCalendar;

public class GregorianCalendarToLocalDateTime extends DozerConverter<GregorianCalendar, LocalDateTime> {

  public GregorianCalendarToLocalDateTime() {
    super(GregorianCalendar.class, LocalDateTime.class);
  }

  @Override
  public LocalDateTime convertTo(GregorianCalendar source, LocalDateTime destination) {
    if (source.getTime() != null)
      return LocalDateTime.ofInstant(source.getTime().toInstant(), source.getTimeZone().toZoneId());
    else
      return LocalDateTime.ofInstant(source.getTime().toInstant(), ZoneId.systemDefault());
  }

  @Override
  public GregorianCalendar convertFrom(LocalDateTime source, GregorianCalendar destination) {

    // The zone can differ from the one convertTo used: 12:00 read from a UTC calendar comes back
    // as 12:00 in a UTC+2 default zone, which is two hours earlier as an instant.
    return GregorianCalendar.from(ZonedDateTime.of(source, ZoneId.systemDefault()));
  }
}
