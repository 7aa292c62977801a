/*
 * Error carrying a caller-given message and SQS error type; extends ModuleException directly
 * rather than SQSException.
 */
package org.mule.extension.sqs.internal.error.exception;

import org.mule.extension.sqs.internal.error.SQSErrorType;
import org.mule.runtime.extension.api.exception.ModuleException;

public class InvalidQueueUrlException extends ModuleException {

  public InvalidQueueUrlException(String message, SQSErrorType errorType) {
    super(message, errorType);
  }
}
