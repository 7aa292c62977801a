package host.services;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for the host's expression language, which no package serves: it reads {@code #[name]} and
 * {@code #[name.key.key]} paths from the bindings, and turns JSON text or streams into Java values where a Java
 * value is asked for.
 */
public class ExpressionManager implements org.mule.runtime.core.api.el.ExpressionManager {

  private static final ObjectMapper JSON = new ObjectMapper();
  private static final java.util.regex.Pattern WRITE_JSON = java.util.regex.Pattern
      .compile("(?s)(?:output\\s+application/java\\s*---\\s*)?write\\(\\s*(\\w+)\\s*,\\s*[\"']application/json[\"']\\s*\\)");
  /** A script with a header: "%dw 2.0", an optional "output TYPE", "---", then its body. */
  private static final java.util.regex.Pattern SCRIPT =
      java.util.regex.Pattern.compile("(?s)%dw\\s+2\\.0\\s*(?:output\\s+(\\S+))?\\s*---\\s*(.*)");

  /** A stream, reader or JSON text read as a Java value (maps, lists, ...); anything else as it is. */
  private static Object json(Object value) {
    try {
      if (value instanceof InputStream) {
        return JSON.readValue((InputStream) value, Object.class);
      }
      if (value instanceof Reader) {
        return JSON.readValue((Reader) value, Object.class);
      }
      if (value instanceof String && ((String) value).trim().matches("(?s)^[\\[{].*")) {
        return JSON.readValue((String) value, Object.class);
      }
    } catch (java.io.IOException e) {
      throw new IllegalArgumentException("Payload is not JSON: " + e.getMessage(), e);
    }
    return value;
  }

  @Override
  public TypedValue evaluate(String expression, BindingContext context) {
    String path = expression.trim();
    java.util.regex.Matcher script = SCRIPT.matcher(path);
    if (script.matches()) {
      // the body, with a value read as Java where the script outputs Java (a written text stays text)
      Object value = evaluate(script.group(2), context).getValue();
      boolean write = WRITE_JSON.matcher(script.group(2).trim()).matches();
      return TypedValue.of("application/java".equals(script.group(1)) && !write ? json(value) : value);
    }
    if (path.startsWith("#[") && path.endsWith("]")) {
      path = path.substring(2, path.length() - 1).trim();
    }
    java.util.regex.Matcher write = WRITE_JSON.matcher(path);
    if (write.matches()) {
      // write(x, "application/json"): the JSON text of a binding
      Object written = json(context.lookup(write.group(1))
          .orElseThrow(() -> new IllegalArgumentException("Unknown binding '" + write.group(1) + "' in " + expression))
          .getValue());
      try {
        return TypedValue.of(JSON.writeValueAsString(written));
      } catch (java.io.IOException e) {
        throw new IllegalArgumentException("Cannot write JSON: " + e.getMessage(), e);
      }
    }
    if (path.matches("-?\\d{1,9}")) {
      // a number literal is its own value, as the host's expression language gives it
      return TypedValue.of(Integer.valueOf(path));
    }
    String[] steps = path.split("\\.");
    Object value = context.lookup(steps[0])
        .orElseThrow(() -> new IllegalArgumentException("Unknown binding '" + steps[0] + "' in " + expression)).getValue();
    for (int i = 1; i < steps.length; i++) {
      value = json(value);
      value = value instanceof Map ? ((Map<?, ?>) value).get(steps[i]) : null;
    }
    return TypedValue.of(value);
  }

  @Override
  public TypedValue evaluate(String expression, DataType expectedOutputType, BindingContext context) {
    TypedValue<?> result = evaluate(expression, context);
    Object value = result.getValue();
    boolean java = expectedOutputType.getMediaType().getSubType().equals("java")
        || expectedOutputType.getMediaType().equals(MediaType.ANY);
    try {
      if (java) {
        value = json(value);
      } else if (value != null && !(value instanceof InputStream) && expectedOutputType.getType() == InputStream.class
          && expectedOutputType.getMediaType().getSubType().equals("json")) {
        // a Java value (or JSON text) asked for as a JSON stream: written as JSON
        value = new ByteArrayInputStream(value instanceof String
            ? ((String) value).getBytes(StandardCharsets.UTF_8) : JSON.writeValueAsBytes(value));
      }
    } catch (java.io.IOException e) {
      throw new IllegalArgumentException("Payload is not JSON: " + e.getMessage(), e);
    }
    return new TypedValue<>(value, expectedOutputType);
  }
}
