/*
 * Estimates a stream's length from available(), returning empty for a null stream or a zero
 * estimate and turning read errors into module errors.
 */
package org.mule.extension.s3.internal.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import org.mule.extension.s3.internal.error.S3ErrorType;
import org.mule.runtime.extension.api.exception.ModuleException;

public class StreamingUtils {

  public static Optional<Long> determineStreamLength(InputStream stream) {
    long length;
    if (stream == null) {
      return Optional.empty();
    }
    try {
      length = stream.available();
      // available() may report 0 for a stream that still has data, so zero means unknown rather
      // than empty.
      if (length == 0) {
        return Optional.empty();
      }
    } catch (IOException e) {
      throw new ModuleException(
          "Failed to automatically determine the available content length of the supplied stream.",
          S3ErrorType.INTERNAL_ERROR, e);
    }
    return Optional.of(length);
  }

}
