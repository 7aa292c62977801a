/*
 * Dozer converter for LocalDateTime fields in both directions. Both methods ignore the destination
 * argument and return a value equal to the source.
 */
package org.mule.extension.salesforce.internal.mapping.dozer.converter;

import java.time.LocalDateTime;

import org.dozer.DozerConverter;

// Copies a LocalDateTime by rebuilding it from its date and time parts.
public class LocalDateTimeToLocalDateTime extends DozerConverter<LocalDateTime, LocalDateTime> {

  public LocalDateTimeToLocalDateTime() {
    super(LocalDateTime.class, LocalDateTime.class);
  }

  /**
   * toLocalTime keeps nanoseconds, so the result equals the source exactly; convertFrom does the
   * same.
   */
  @Override
  public LocalDateTime convertTo(LocalDateTime localDateTimeSrc, LocalDateTime localDateTimeDest) {
    return LocalDateTime.of(localDateTimeSrc.toLocalDate(), localDateTimeSrc.toLocalTime());
  }

  @Override
  public LocalDateTime convertFrom(LocalDateTime localDateTimeSrc, LocalDateTime localDateTimeDest) {
    return LocalDateTime.of(localDateTimeSrc.toLocalDate(), localDateTimeSrc.toLocalTime());
  }

}
