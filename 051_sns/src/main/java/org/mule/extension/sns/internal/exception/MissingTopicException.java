/*
 * Signals that an operation has neither its own topic ARN parameter nor a globally defined one.
 */
package org.mule.extension.sns.internal.exception;

import org.mule.extension.sns.internal.error.exception.SNSErrorType;

public class MissingTopicException extends SNSException {

  public MissingTopicException() {
    super("Neither the topic ARN parameter nor the globally defined topic ARN are defined.", SNSErrorType.UNDEFINED_TOPIC);
  }
}
