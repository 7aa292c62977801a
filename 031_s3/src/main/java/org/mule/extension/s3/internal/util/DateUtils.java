package org.mule.extension.s3.internal.util;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * Null-safe conversions between the SDK's dates and the connector's local date-times, in the
 * JVM's default time zone.
 */
public class DateUtils {

  private DateUtils() {}

  public static Date toDate(LocalDateTime localDateTime) {
    return localDateTime == null ? null : Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
  }

  public static LocalDateTime toLocalDateTime(Date date) {
    return date == null ? null : LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
  }
}
