package org.mule.runtime.core.api.util;

import java.io.IOException;

/** Stand-in for the host's Base64 utility, over java.util.Base64. */
public final class Base64 {

  public static final int DONT_BREAK_LINES = 8;

  private Base64() {}

  public static String encodeBytes(byte[] source) throws IOException {
    return encodeBytes(source, 0);
  }

  /** Lines break every 76 characters unless DONT_BREAK_LINES is given. */
  public static String encodeBytes(byte[] source, int options) throws IOException {
    java.util.Base64.Encoder encoder = (options & DONT_BREAK_LINES) != 0 ? java.util.Base64.getEncoder()
        : java.util.Base64.getMimeEncoder(76, "\n".getBytes());
    return encoder.encodeToString(source);
  }
}
