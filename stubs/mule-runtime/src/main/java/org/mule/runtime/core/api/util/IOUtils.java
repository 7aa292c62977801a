package org.mule.runtime.core.api.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/** Stand-in for the host's stream helpers. */
public final class IOUtils {

  private IOUtils() {}

  /** Reads the stream to its end. */
  public static byte[] toByteArray(InputStream input) {
    try {
      return input.readAllBytes();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** Reads the stream to its end as text in the given charset. */
  public static String toString(InputStream input, java.nio.charset.Charset charset) {
    return new String(toByteArray(input), charset);
  }

  /** Reads the stream to its end as text in the default charset. */
  public static String toString(InputStream input) {
    return new String(toByteArray(input), java.nio.charset.Charset.defaultCharset());
  }
}
