/*
 * Dozer converter from LocalDateTime to LocalDateTime that, in either direction, returns a new
 * value built from the source's date and time parts and equal to the source; the destination
 * argument is ignored.
 */
package org.mule.extension.salesforce.internal.mapping.dozer.converter;

import com.github.dozermapper.core.DozerConverter;

import java.time.LocalDateTime;

public class LocalDateTimeToLocalDateTime extends DozerConverter<LocalDateTime, LocalDateTime> {

  public LocalDateTimeToLocalDateTime() {
    super(LocalDateTime.class, LocalDateTime.class);
  }

  @Override
  public LocalDateTime convertTo(LocalDateTime source, LocalDateTime destination) {

    return LocalDateTime.of(source.toLocalDate(), source.toLocalTime());
  }

  @Override
  public LocalDateTime convertFrom(LocalDateTime source, LocalDateTime destination) {

    return LocalDateTime.of(source.toLocalDate(), source.toLocalTime());
  }
}
