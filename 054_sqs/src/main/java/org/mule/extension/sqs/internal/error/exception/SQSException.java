/*
 * Base connector error: a ModuleException pairing a message with an SQSErrorType that the Mule
 * runtime uses to classify the failure.
 */
package org.mule.extension.sqs.internal.error.exception;

import org.mule.extension.sqs.internal.error.SQSErrorType;
import org.mule.runtime.extension.api.exception.ModuleException;

public class SQSException extends ModuleException {

  public SQSException(String message, SQSErrorType errorType) {
    super(message, errorType);
  }

}
