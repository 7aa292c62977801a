/*
 * Reports a serialization failure as a module error typed ODataError.SERIALIZATION; the two
 * constructors differ only in whether a cause is kept.
 */
package org.mule.extension.internal.exception;

import org.mule.extension.internal.exception.error.ODataError;
import org.mule.runtime.extension.api.exception.ModuleException;

public class SerializationException extends ModuleException {

  public SerializationException(String message, Throwable cause) {
    super(message, ODataError.SERIALIZATION, cause);
  }

  public SerializationException(String message) {
    super(message, ODataError.SERIALIZATION);
  }
}
