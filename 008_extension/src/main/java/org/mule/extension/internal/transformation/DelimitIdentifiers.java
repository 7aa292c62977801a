/*
 * Wraps SQL identifiers in the opening and closing characters of a chosen delimiter style, either
 * one value or a whole list at a time.
 */
package org.mule.extension.internal.transformation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.mule.extension.api.transformation.SQLIdentifiersDelimiter;

public class DelimitIdentifiers {

  private static final Map<SQLIdentifiersDelimiter, String> starts = new HashMap<SQLIdentifiersDelimiter, String>() {
    {
      put(SQLIdentifiersDelimiter.BACK_TICKS, "`");
      put(SQLIdentifiersDelimiter.BRACKETS, "[");
      put(SQLIdentifiersDelimiter.DOUBLE_QUOTES, "\"");
    }
  };
  private static final Map<SQLIdentifiersDelimiter, String> ends = new HashMap<SQLIdentifiersDelimiter, String>() {
    {
      put(SQLIdentifiersDelimiter.BACK_TICKS, "`");
      put(SQLIdentifiersDelimiter.BRACKETS, "]");
      put(SQLIdentifiersDelimiter.DOUBLE_QUOTES, "\"");
    }
  };

  private final String start;
  private final String end;

  public DelimitIdentifiers(SQLIdentifiersDelimiter delimiter) {
    // A delimiter missing from the maps, including null, yields empty strings, so delimit then
    // returns the value unchanged.
    start = starts.get(delimiter) != null ? starts.get(delimiter) : "";
    end = ends.get(delimiter) != null ? ends.get(delimiter) : "";
  }

  public String delimit(String value) {
    // For example, BRACKETS turns Name into [Name] and BACK_TICKS turns it into `Name`; characters
    // inside the value are left as they are.
    return start + value + end;
  }

  public List<String> delimit(List<String> values) {
    // Returns a new list in the input order, with each element delimited as above.
    return values.stream().map(this::delimit).collect(Collectors.toList());
  }
}
