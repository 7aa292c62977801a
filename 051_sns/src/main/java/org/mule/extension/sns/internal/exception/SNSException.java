/*
 * Wraps a message and an SNSErrorType, and optionally the underlying cause, in Mule's
 * ModuleException, so the failure surfaces under that error type.
 */
package org.mule.extension.sns.internal.exception;

import org.mule.extension.sns.internal.error.exception.SNSErrorType;
import org.mule.runtime.extension.api.exception.ModuleException;

public class SNSException extends ModuleException {

  public SNSException(String message, SNSErrorType errorType) {
    super(message, errorType);
  }

  public SNSException(String message, SNSErrorType errorType, Throwable cause) {
    super(message, errorType, cause);
  }
}
