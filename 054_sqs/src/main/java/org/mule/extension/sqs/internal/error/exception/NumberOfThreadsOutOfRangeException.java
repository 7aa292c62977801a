/*
 * SQSException whose message embeds the rejected thread count, for example 0 gives "...more than 0
 * but was 0."; the caller supplies the error type.
 */
package org.mule.extension.sqs.internal.error.exception;

import static java.lang.String.format;

import org.mule.extension.sqs.internal.error.SQSErrorType;

public class NumberOfThreadsOutOfRangeException extends SQSException {

  public NumberOfThreadsOutOfRangeException(int actual, SQSErrorType sqsErrorType) {
    super(format("The integer value for number of threads must be more than 0 but was %d.", actual),
          sqsErrorType);
  }



}
