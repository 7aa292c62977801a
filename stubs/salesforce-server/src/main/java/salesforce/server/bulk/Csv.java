package salesforce.server.bulk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the CSV reading and writing of the Bulk APIs: quoted values, any delimiter, LF or CRLF line ends. */
public final class Csv {

  private Csv() {}

  /** The rows of a CSV text; a value may be quoted, with "" for a quote inside it. */
  public static List<List<String>> parse(String text, char delimiter) {
    List<List<String>> rows = new ArrayList<>();
    List<String> row = new ArrayList<>();
    StringBuilder value = new StringBuilder();
    boolean quoted = false;
    boolean any = false;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (quoted) {
        if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
          value.append('"');
          i++;
        } else if (c == '"') {
          quoted = false;
        } else {
          value.append(c);
        }
      } else if (c == '"') {
        quoted = true;
        any = true;
      } else if (c == delimiter) {
        row.add(value.toString());
        value.setLength(0);
        any = true;
      } else if (c == '\n' || c == '\r') {
        if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
          i++;
        }
        if (any || value.length() > 0) {
          row.add(value.toString());
          rows.add(row);
        }
        row = new ArrayList<>();
        value.setLength(0);
        any = false;
      } else {
        value.append(c);
      }
    }
    if (any || value.length() > 0) {
      row.add(value.toString());
      rows.add(row);
    }
    return rows;
  }

  /** A CSV row of a bulk upload as field name -> value under the header's names; "#N/A" stands for an empty value. */
  public static Map<String, String> record(List<String> header, List<String> row) {
    Map<String, String> values = new LinkedHashMap<>();
    for (int i = 0; i < header.size() && i < row.size(); i++) {
      values.put(header.get(i), "#N/A".equals(row.get(i)) ? "" : row.get(i));
    }
    return values;
  }

  /** A query row with its relationship maps spread into "Relationship.Field" columns, put into the given map. */
  @SuppressWarnings("unchecked")
  public static Map<String, Object> flatten(String prefix, Map<String, Object> row, Map<String, Object> into) {
    row.forEach((name, value) -> {
      if (value instanceof Map) {
        flatten(prefix + name + ".", (Map<String, Object>) value, into);
      } else {
        into.put(prefix + name, value);
      }
    });
    return into;
  }

  /** One CSV line of quoted values, ended by the line ending. */
  public static String line(List<?> values, String delimiter, String lineEnding) {
    StringBuilder line = new StringBuilder();
    for (Object value : values) {
      if (line.length() > 0) {
        line.append(delimiter);
      }
      line.append('"').append(value == null ? "" : value.toString().replace("\"", "\"\"")).append('"');
    }
    return line.append(lineEnding).toString();
  }
}
