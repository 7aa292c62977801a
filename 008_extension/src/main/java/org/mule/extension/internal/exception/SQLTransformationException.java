/*
 * Reports a transformation failure as a module exception always tagged with the TRANSFORMATION
 * error type, built from a message alone or from a message and its cause.
 */
package org.mule.extension.internal.exception;

import org.mule.extension.internal.exception.error.ODataError;
import org.mule.runtime.extension.api.exception.ModuleException;

public class SQLTransformationException extends ModuleException {

  public SQLTransformationException(String message) {
    super(message, ODataError.TRANSFORMATION);
  }

  public SQLTransformationException(String message, Throwable cause) {
    super(message, ODataError.TRANSFORMATION, cause);
  }
}
