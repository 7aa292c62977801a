/*
 * SQSException with a fixed message stating the allowed threshold range, above 0 up to 256 KB;
 * caller picks the error type.
 */
package org.mule.extension.sqs.internal.error.exception;

import org.mule.extension.sqs.internal.error.SQSErrorType;

public class MessageThresholdOutOfRangeException extends SQSException {

  public MessageThresholdOutOfRangeException(SQSErrorType sqsErrorType) {
    super("Message threshold size in KBs should be more than 0 and less or equal 256KB", sqsErrorType);
  }



}
