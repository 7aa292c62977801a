/*
 * Lists access-denied error codes; getErrorCodes returns the constant names as a set, which
 * SQSErrorType.ACCESS_DENIED matches against.
 */
package org.mule.extension.sqs.internal.error;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

public enum AccessDeniedErrorCodes {
  ACCESS_DENIED_EXCEPTION, ACCESS_DENIED;

  public static Set<String> getErrorCodes() {
    return Arrays.stream(values())
            .map(Enum::name)
            .collect(Collectors.toSet());
  }
}
