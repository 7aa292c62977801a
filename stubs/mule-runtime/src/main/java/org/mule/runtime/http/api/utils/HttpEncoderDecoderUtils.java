package org.mule.runtime.http.api.utils;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.stream.Collectors;

/** Stand-in for the host's form encoding helpers. */
public final class HttpEncoderDecoderUtils {

  private HttpEncoderDecoderUtils() {}

  /** Encodes the map as application/x-www-form-urlencoded text, e.g. {@code a=1&b=x+y}. */
  public static String encodeString(Map<String, ?> parameters, Charset charset) {
    return parameters.entrySet().stream()
        .map(e -> URLEncoder.encode(e.getKey(), charset) + "="
            + URLEncoder.encode(e.getValue() == null ? "" : String.valueOf(e.getValue()), charset))
        .collect(Collectors.joining("&"));
  }
}
