/*
 * Formats a map for log lines as key=value pairs in the map's iteration order. For example, {a=1,
 * b=2}, while an empty map gives {}.
 */
package org.mule.extension.dynamodb.internal.util;

import java.util.Map;
import java.util.stream.Collectors;

/**
 * Map helpers for log lines.
 */
public final class MapUtils {

  private MapUtils() {}

  /**
   * "{key=value, ...}"; null gives "null".
   */
  public static String toString(Map<?, ?> map) {
    if (map == null) {
      return "null";
    }
    return map.entrySet().stream().map(entry -> entry.getKey() + "=" + entry.getValue())
        .collect(Collectors.joining(", ", "{", "}"));
  }
}
