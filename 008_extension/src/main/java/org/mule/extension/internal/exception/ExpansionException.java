/*
 * Signals a failure while expanding related data, as a module exception always tagged with the
 * EXPANSION error type, whichever constructor supplies the message, the cause or both.
 */
package org.mule.extension.internal.exception;

import org.mule.extension.internal.exception.error.ODataError;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * Expansion error.
 */
public class ExpansionException extends ModuleException {

  public ExpansionException(String message, Throwable cause) {
    super(message, ODataError.EXPANSION, cause);
  }

  public ExpansionException(String message) {
    super(message, ODataError.EXPANSION);
  }

  public ExpansionException(Throwable cause) {
    super(ODataError.EXPANSION, cause);
  }
}
