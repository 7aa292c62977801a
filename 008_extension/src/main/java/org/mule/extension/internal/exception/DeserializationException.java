/*
 * Reports a deserialization failure as a Mule module error typed ODataError.DESERIALIZATION, with
 * or without an underlying cause.
 */
package org.mule.extension.internal.exception;

import org.mule.extension.internal.exception.error.ODataError;
import org.mule.runtime.extension.api.exception.ModuleException;

public class DeserializationException extends ModuleException {

  public DeserializationException(String message) {
    super(message, ODataError.DESERIALIZATION);
  }

  /**
   * Keeps the original exception as the cause so its stack trace survives.
   */
  public DeserializationException(String message, Throwable cause) {
    super(message, ODataError.DESERIALIZATION, cause);
  }
}
