/*
 * SQSException with a fixed message saying the test queue ARN parameter is unset, so connection
 * testing cannot run; caller picks error type.
 */
package org.mule.extension.sqs.internal.error.exception;

import org.mule.extension.sqs.internal.error.SQSErrorType;

public class MissingTestQueueArnException extends SQSException {

  public MissingTestQueueArnException(SQSErrorType sqsErrorType) {
    super( "Test connection cannot be performed because the test queue arn parameter is not set.",
           sqsErrorType);
  }
}
