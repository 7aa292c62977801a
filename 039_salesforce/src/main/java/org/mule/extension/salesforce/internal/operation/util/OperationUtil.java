package org.mule.extension.salesforce.internal.operation.util;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.mule.extension.salesforce.api.RequestHeaders;

/**
 * Operations utility class.
 */
public class OperationUtil {

  private OperationUtil() {}

  /**
   * If {@code requestHeaders} is null or there are no headers, this method will return en empty Map. Otherwise return the requested
   * headers.
   *
   * @param requestHeaders The request headers, may be null.
   * @return The headers to be applied, never null.
   */
  public static Map<String, Object> prepareHeaders(RequestHeaders requestHeaders) {
    Map<String, Object> headers;

    // A null holder, a null header map and an empty map all produce the same empty result, so
    // callers never receive null.
    if (requestHeaders != null && MapUtils.isNotEmpty(requestHeaders.getHeaders())) {
      headers = requestHeaders.getHeaders();
    } else {
      // This map is immutable, so callers must not add headers to it.
      headers = Collections.emptyMap();
    }

    return headers;
  }
}
