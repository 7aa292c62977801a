/*
 * SQSException stating the allowed wait-time range of 0 to 20 and the rejected value, e.g. 25
 * yields "...less or equal than 20 but was 25."
 */
package org.mule.extension.sqs.internal.error.exception;

import static java.lang.String.format;

import org.mule.extension.sqs.internal.error.SQSErrorType;

public class WaitTimeOutOfRangeException extends SQSException {

  public WaitTimeOutOfRangeException(int actual, SQSErrorType sqsErrorType) {
    super(format("The wait time value should be equal or more than 0 and less or equal than %d but was %d.",
                 20, actual),
          sqsErrorType);
  }



}
