package org.mule.extension.dynamodb.internal.error;

import org.mule.extension.aws.commons.internal.exception.AWSExceptionHandler;

/**
 * Dynamic error mapper that will map the underlying services' errors into Mule errors
 */
public class DynamoDBExceptionHandler extends AWSExceptionHandler<DynamoDBErrorType> {

  /**
   * Passing the enum class lets the shared handler map service errors onto these constants.
   */
  public DynamoDBExceptionHandler() {
    super(DynamoDBErrorType.class);
  }
}
