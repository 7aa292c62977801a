package host.services;

import java.io.InputStream;
import java.io.Reader;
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

  @Override
  public TypedValue evaluate(String expression, BindingContext context) {
    String path = expression.trim();
    if (path.startsWith("#[") && path.endsWith("]")) {
      path = path.substring(2, path.length() - 1).trim();
    }
    String[] steps = path.split("\\.");
    Object value = context.lookup(steps[0]).map(TypedValue::getValue)
        .orElseThrow(() -> new IllegalArgumentException("Unknown binding '" + steps[0] + "' in " + expression));
    for (int i = 1; i < steps.length; i++) {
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
      if (java && value instanceof InputStream) {
        value = JSON.readValue((InputStream) value, Object.class);
      } else if (java && value instanceof Reader) {
        value = JSON.readValue((Reader) value, Object.class);
      } else if (java && value instanceof String && ((String) value).trim().matches("(?s)^[\\[{].*")) {
        value = JSON.readValue((String) value, Object.class);
      }
    } catch (java.io.IOException e) {
      throw new IllegalArgumentException("Payload is not JSON: " + e.getMessage(), e);
    }
    return new TypedValue<>(value, expectedOutputType);
  }
}
