/*
 * Returns the header map to send with an operation, falling back to an empty map when no request
 * headers are supplied or they hold no entries.
 */
package org.mule.extension.salesforce.internal.operation.util;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.mule.extension.salesforce.api.RequestHeaders;

public class OperationUtil {

  public static Map<String, Object> prepareHeaders(RequestHeaders requestHeaders) {
    Map<String, Object> headers;
    if (requestHeaders != null && MapUtils.isNotEmpty(requestHeaders.getHeaders())) {
      headers = requestHeaders.getHeaders();
    } else {
      headers = Collections.emptyMap();
    }
    return headers;
  }
}
