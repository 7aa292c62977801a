/*
 * SQSException with a fixed message and always INVALID_DATA, raised when neither a parameter nor
 * the configuration gives a queue URL.
 */
package org.mule.extension.sqs.internal.error.exception;

import org.mule.extension.sqs.internal.error.SQSErrorType;

public class MissingQueueUrlException extends SQSException {

  public MissingQueueUrlException() {
    super("Neither the queueUrl parameter nor the globally defined queue URL are defined.",
          SQSErrorType.INVALID_DATA);
  }
}
