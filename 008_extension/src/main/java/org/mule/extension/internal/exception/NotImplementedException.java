/*
 * Signals an unsupported operation as a module error typed ODataError.NOT_IMPLEMENTED, carrying
 * only a message and no cause.
 */
package org.mule.extension.internal.exception;

import org.mule.extension.internal.exception.error.ODataError;
import org.mule.runtime.extension.api.exception.ModuleException;

public class NotImplementedException extends ModuleException {

  public NotImplementedException(String message) {
    super(message, ODataError.NOT_IMPLEMENTED);
  }
}
