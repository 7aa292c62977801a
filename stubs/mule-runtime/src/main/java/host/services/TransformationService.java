package host.services;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.mule.runtime.api.metadata.DataType;

/**
 * The runner's transformation service: turns a value into bytes or text (streams are read, text is UTF-8, other
 * serializable values are Java-serialized); a value already of the required type is returned as it is.
 */
public class TransformationService implements org.mule.runtime.api.transformation.TransformationService {

  @Override
  public Object transform(Object value, DataType valueDataType, DataType requiredDataType) {
    // The source data type is ignored and only byte[] and String targets are produced, unlike
    // Mule's service, which resolves a transformer for the two data types.
    Class<?> target = requiredDataType.getType();
    if (value == null || target.isInstance(value)) {
      return value;
    }
    try {
      byte[] bytes;
      if (value instanceof InputStream) {
        bytes = ((InputStream) value).readAllBytes();
      } else if (value instanceof byte[]) {
        bytes = (byte[]) value;
      } else if (value instanceof CharSequence || value instanceof Number || value instanceof Boolean) {
        bytes = value.toString().getBytes(StandardCharsets.UTF_8);
      } else if (value instanceof Serializable) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ObjectOutputStream objects = new ObjectOutputStream(out)) {
          objects.writeObject(value);
        }
        bytes = out.toByteArray();
      } else {
        throw new IllegalArgumentException("Cannot transform a " + value.getClass().getName() + " to " + target.getName());
      }
      if (target == byte[].class) {
        return bytes;
      }
      if (target == String.class) {
        return new String(bytes, StandardCharsets.UTF_8);
      }
      throw new IllegalArgumentException("Cannot transform a " + value.getClass().getName() + " to " + target.getName());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
