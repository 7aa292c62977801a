package org.mule.runtime.core.api.util;

/** Stand-in for the host's string utilities. */
public final class StringUtils {

  private StringUtils() {}

  public static boolean isEmpty(String value) {
    return value == null || value.isEmpty();
  }

  public static boolean isBlank(String value) {
    return value == null || value.trim().isEmpty();
  }
}
