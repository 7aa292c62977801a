package host.services;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/** Stand-in for the host's streaming helper: a stream is read into memory so that it can be read again. */
public class StreamingHelper implements org.mule.runtime.extension.api.runtime.streaming.StreamingHelper {

  @Override
  public Object resolveCursorProvider(Object value) {
    if (value instanceof InputStream && !(value instanceof ByteArrayInputStream)) {
      try (InputStream stream = (InputStream) value) {
        return new ByteArrayInputStream(stream.readAllBytes());
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    return value;
  }
}
