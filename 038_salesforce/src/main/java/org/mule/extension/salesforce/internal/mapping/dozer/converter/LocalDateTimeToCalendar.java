/*
 * Dozer converter between LocalDateTime and Calendar that reads and writes every value in the JVM
 * default zone, so results depend on the host's zone setting.
 */
package org.mule.extension.salesforce.internal.mapping.dozer.converter;

import com.github.dozermapper.core.DozerConverter;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class LocalDateTimeToCalendar extends DozerConverter<LocalDateTime, Calendar> {

  public LocalDateTimeToCalendar() {
    super(LocalDateTime.class, Calendar.class);
  }

  @Override
  public Calendar convertTo(LocalDateTime source, Calendar destination) {

    return GregorianCalendar.from(ZonedDateTime.of(source, ZoneId.systemDefault()));
  }

  @Override
  public LocalDateTime convertFrom(Calendar source, LocalDateTime destination) {

    // The calendar's own zone is ignored: 09:00 in a UTC+5 calendar on a UTC host yields 04:00.
    return LocalDateTime.ofInstant(source.getTime().toInstant(), ZoneId.systemDefault());
  }
}
