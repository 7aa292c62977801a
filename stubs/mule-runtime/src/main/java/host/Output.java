/*
 * Prints an operation's return after runner.detach: a Result as its output then an attributes
 * line, else one text. Typed values unwrap, streams and bytes read as UTF-8, then JSON is
 * pretty-printed, or toString when that fails or gives "{ }".
 */
package host;

import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.extension.api.runtime.operation.Result;

/** How the runner prints what an operation returned: output, then attributes; pages, streams and objects as text. */
final class Output {

  private Output() {}

  static void print(PrintStream out, Runner runner, Object returned) {
    try {
      Object output = runner.detach(returned);
      if (output instanceof Result) {
        Result<?, ?> result = (Result<?, ?>) output;
        out.println(text(result.getOutput()));
        result.getAttributes().ifPresent(a -> out.println("attributes: " + text(a)));
      } else {
        out.println(text(output));
      }
    } catch (Exception e) {
      out.println(Runner.describe(runner.extension(), e));
    }
  }

  static String text(Object value) {
    Object plain = plain(value);
    if (plain == null) {
      return "(no output)";
    }
    if (plain instanceof String) {
      return (String) plain;
    }
    try {
      String json = Convert.JSON.writerWithDefaultPrettyPrinter().writeValueAsString(plain);
      return json.equals("{ }") ? plain.toString() : json;
    } catch (Exception e) {
      return plain.toString();
    }
  }

  private static Object plain(Object value) {
    if (value instanceof TypedValue) {
      return plain(((TypedValue<?>) value).getValue());
    }
    if (value instanceof InputStream) {
      try (InputStream stream = (InputStream) value) {
        return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
      } catch (Exception e) {
        return "(unreadable stream: " + e + ")";
      }
    }
    if (value instanceof byte[]) {
      return new String((byte[]) value, StandardCharsets.UTF_8);
    }
    if (value instanceof Result) {
      Map<String, Object> both = new LinkedHashMap<>();
      both.put("output", plain(((Result<?, ?>) value).getOutput()));
      ((Result<?, ?>) value).getAttributes().ifPresent(a -> both.put("attributes", plain(a)));
      return both;
    }
    if (value instanceof Map) {
      Map<Object, Object> copy = new LinkedHashMap<>();
      ((Map<?, ?>) value).forEach((k, v) -> copy.put(k, plain(v)));
      return copy;
    }
    if (value instanceof Collection) {
      List<Object> copy = new ArrayList<>();
      ((Collection<?>) value).forEach(v -> copy.add(plain(v)));
      return copy;
    }
    return value;
  }
}
