/*
 * Gives the shared AWS exception handler the SNSErrorType class; the connector registers this
 * handler through @OnException.
 */
package org.mule.extension.sns.internal.exception;

import org.mule.extension.aws.commons.internal.exception.AWSExceptionHandler;
import org.mule.extension.sns.internal.error.exception.SNSErrorType;

public class SNSExceptionHandler
    extends AWSExceptionHandler<SNSErrorType> {

  public SNSExceptionHandler() {
    super(SNSErrorType.class);
  }
}
