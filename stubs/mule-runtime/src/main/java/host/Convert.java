/*
 * Converts a text argument or a test's value to a parameter's Java type: to handles null and
 * TypedValue wrapping, then scalars, enums, "@path" files and JSON through the shared Jackson
 * mapper. absent gives the value of a missing parameter, and defaults fills unset optional
 * parameter fields with their declared defaults, found through Runner's annotation helpers.
 */
package host;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import org.mule.runtime.api.metadata.TypedValue;

/** Turns the runner's text arguments (and values given by tests) into a parameter's Java type. */
public final class Convert {

  static final ObjectMapper JSON = new ObjectMapper().findAndRegisterModules()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
      .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
      // a stream field of a parameter object, given as text or as "@path" of a file
      .registerModule(new com.fasterxml.jackson.databind.module.SimpleModule().addDeserializer(InputStream.class,
          new com.fasterxml.jackson.databind.JsonDeserializer<InputStream>() {

            @Override
            public InputStream deserialize(com.fasterxml.jackson.core.JsonParser parser,
                                           com.fasterxml.jackson.databind.DeserializationContext context)
                throws IOException {
              return (InputStream) to(parser.getValueAsString(), InputStream.class);
            }
          }));

  private Convert() {}

  public static Class<?> raw(Type type) {
    if (type instanceof ParameterizedType) {
      return (Class<?>) ((ParameterizedType) type).getRawType();
    }
    return type instanceof Class ? (Class<?>) type : Object.class;
  }

  /** The value of an absent parameter: empty collections where {@code nullSafe}, zero for primitives. */
  public static Object absent(Type type, boolean nullSafe) {
    Class<?> raw = raw(type);
    if (raw.isPrimitive()) {
      return raw == boolean.class ? false : to("0", raw);
    }
    if (!nullSafe) {
      return null;
    }
    if (List.class.isAssignableFrom(raw) || raw == Collection.class) {
      return new ArrayList<>();
    }
    if (Set.class.isAssignableFrom(raw)) {
      return new HashSet<>();
    }
    if (Map.class.isAssignableFrom(raw) && raw.isAssignableFrom(HashMap.class)) {
      return new HashMap<>();
    }
    try {
      // a concrete type (a multi-valued map, ...): a new empty one
      return raw.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      return null;
    }
  }

  /** As the host does for a parameter object: its optional fields left unset take their default values. */
  static Object defaults(Object pojo) {
    return defaults(pojo, false);
  }

  /** With {@code all}, for an object just made, its primitive fields with a default take it too. */
  static Object defaults(Object pojo, boolean all) {
    if (pojo == null || pojo.getClass().getName().startsWith("java.")) {
      return pojo;
    }
    for (Class<?> c = pojo.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
      for (java.lang.reflect.Field field : c.getDeclaredFields()) {
        java.lang.annotation.Annotation optional = Runner.ann(field, "Optional");
        String defaultValue = optional == null ? "" : (String) Runner.attr(optional, "defaultValue");
        // Expression defaults starting with "#[" are skipped, so those fields stay unset instead
        // of being evaluated as the Mule runtime evaluates them.
        if (defaultValue.isEmpty() || defaultValue.startsWith("#[") || defaultValue.equals("####NULL####")
            || !Runner.has(field, "Parameter")
            || java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
          continue;
        }
        try {
          field.setAccessible(true);
          if (field.get(pojo) == null || all && field.getType().isPrimitive()) {
            field.set(pojo, to(defaultValue, field.getGenericType()));
          }
        } catch (ReflectiveOperationException | RuntimeException e) {
          // left unset
        }
      }
    }
    return pojo;
  }

  public static Object to(Object value, Type type) {
    Class<?> raw = raw(type);
    if (value == null) {
      // a typed value is never null: it holds the null (a flow's null payload)
      return raw == TypedValue.class ? TypedValue.of(null) : absent(type, false);
    }
    if (raw == TypedValue.class) {
      Type inner = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0]
          : Object.class;
      return value instanceof TypedValue ? value : TypedValue.of(to(value, inner));
    }
    if (raw.isPrimitive()) {
      raw = Arrays.asList(Boolean.class, Integer.class, Long.class, Double.class, Float.class, Short.class, Byte.class,
                          Character.class)
          .get(Arrays.asList(boolean.class, int.class, long.class, double.class, float.class, short.class, byte.class,
                             char.class).indexOf(raw));
    }
    if (raw.isInstance(value) && !(value instanceof String && raw == Object.class)) {
      return value;
    }
    if (!(value instanceof String)) {
      if (value instanceof byte[] && raw == InputStream.class) {
        return new ByteArrayInputStream((byte[]) value);
      }
      return JSON.convertValue(value, JSON.constructType(type));
    }
    String text = (String) value;
    if (text.startsWith("@") && text.length() > 1 && Files.isRegularFile(Path.of(text.substring(1)))) {
      try {
        byte[] content = Files.readAllBytes(Path.of(text.substring(1)));
        if (raw == InputStream.class || raw == Object.class) {
          return new ByteArrayInputStream(content);
        }
        if (raw == byte[].class) {
          return content;
        }
        text = new String(content, StandardCharsets.UTF_8);
      } catch (IOException e) {
        throw new IllegalArgumentException("Cannot read " + text, e);
      }
    }
    if (raw == String.class || raw == CharSequence.class) {
      return text;
    }
    if (raw == Object.class) {
      String trimmed = text.trim();
      if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
        try {
          return JSON.readValue(trimmed, Object.class);
        } catch (IOException e) {
          return text;
        }
      }
      return text;
    }
    if (raw == InputStream.class) {
      return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
    if (raw == byte[].class) {
      return text.getBytes(StandardCharsets.UTF_8);
    }
    if (raw == Character.class) {
      return text.charAt(0);
    }
    if (raw == Boolean.class) {
      return Boolean.valueOf(text.trim());
    }
    if (raw == Integer.class) {
      return Integer.valueOf(text.trim());
    }
    if (raw == Long.class) {
      return Long.valueOf(text.trim());
    }
    if (raw == Double.class) {
      return Double.valueOf(text.trim());
    }
    if (raw == Float.class) {
      return Float.valueOf(text.trim());
    }
    if (raw == Short.class) {
      return Short.valueOf(text.trim());
    }
    if (raw == Byte.class) {
      return Byte.valueOf(text.trim());
    }
    if (raw == BigDecimal.class || raw == Number.class) {
      return new BigDecimal(text.trim());
    }
    if (raw == BigInteger.class) {
      return new BigInteger(text.trim());
    }
    if (raw == Charset.class) {
      return Charset.forName(text.trim());
    }
    if (raw.isEnum()) {
      for (Object constant : raw.getEnumConstants()) {
        if (((Enum<?>) constant).name().equalsIgnoreCase(text.trim())) {
          return constant;
        }
      }
      throw new IllegalArgumentException("'" + text + "' is not one of "
          + Arrays.stream(raw.getEnumConstants()).map(c -> ((Enum<?>) c).name()).toList());
    }
    try {
      String trimmed = text.trim();
      if (!(trimmed.startsWith("{") || trimmed.startsWith("[") || trimmed.startsWith("\""))
          && Collection.class.isAssignableFrom(raw)) {
        trimmed = JSON.writeValueAsString(Arrays.asList(trimmed.split(",")));
      } else if (!(trimmed.startsWith("{") || trimmed.startsWith("[") || trimmed.startsWith("\""))) {
        trimmed = JSON.writeValueAsString(text);
      }
      // a parameter object: made with its declared defaults (primitives too), then the fields given read over them
      Object made = trimmed.startsWith("{") && !raw.getName().startsWith("java.") ? absent(raw, true) : null;
      return defaults(made != null ? JSON.readerForUpdating(defaults(made, true)).forType(JSON.constructType(type))
          .readValue(trimmed) : JSON.readValue(trimmed, JSON.constructType(type)));
    } catch (IOException e) {
      throw new IllegalArgumentException("Cannot convert '" + text + "' to " + type.getTypeName() + ": "
          + e.getMessage(), e);
    }
  }
}
