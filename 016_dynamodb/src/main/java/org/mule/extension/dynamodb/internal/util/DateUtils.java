package org.mule.extension.dynamodb.internal.util;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * Date conversions for the model factory.
 */
public final class DateUtils {

  private DateUtils() {}

  /**
   * The date in the system time zone; null gives null.
   */
  public static LocalDateTime toLocalDateTime(Date date) {
    return date == null ? null : LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
  }
}
