/*
 * Module error that, besides its error type and cause, carries a Mule Message the runtime can read
 * through the ErrorMessageAwareException interface.
 */
package org.mule.extension.internal.exception;

import org.mule.runtime.api.exception.ErrorMessageAwareException;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;
import org.mule.runtime.extension.api.exception.ModuleException;

public class ODataModuleException extends ModuleException
    implements ErrorMessageAwareException {

  /**
   * Stored as passed and returned unchanged by getErrorMessage, so it is null when a caller passes
   * null.
   */
  private Message message;

  public ODataModuleException(ErrorTypeDefinition errorType, Throwable cause, Message message) {
    super(errorType, cause);
    this.message = message;
  }

  public ODataModuleException(String errorMessage, ErrorTypeDefinition errorType, Throwable cause, Message message) {
    super(errorMessage, errorType, cause);
    this.message = message;
  }

  public Message getErrorMessage() {
    return message;
  }
}
