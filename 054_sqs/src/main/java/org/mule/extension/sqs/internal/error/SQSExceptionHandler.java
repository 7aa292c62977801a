/*
 * Turns exceptions from operations into connector errors: Mule exceptions pass through unchanged,
 * and any other exception is wrapped by wrapException.
 */
package org.mule.extension.sqs.internal.error;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mule.extension.sqs.internal.error.exception.SQSRuntimeException;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.exception.ExceptionHandler;

import software.amazon.awssdk.awscore.exception.AwsErrorDetails;
import software.amazon.awssdk.awscore.exception.AwsServiceException;

/**
 * Maps the exception thrown by the SDK to the corresponding SQS connector error.
 *
 */

public class SQSExceptionHandler extends ExceptionHandler {

  /**
   * Built once from every SQSErrorType constant and searched on each mapping.
   */
  private static final Set<SQSErrorType> SQS_ERROR_TYPES = Stream.of(SQSErrorType.values()).collect(Collectors.toSet());

  @Override
  public Exception enrichException(Exception e) {
    if (!(e instanceof MuleException) && !(e instanceof MuleRuntimeException)) {
      return wrapException(e);
    }
    return e;
  }

  /**
   * Only an AwsServiceException with error details and a code can become a ModuleException;
   * anything else, or a code that matches no type, falls back to SQSRuntimeException. For example,
   * InvalidClientTokenId becomes INVALID_CLIENT_TOKEN_ID, which is found in the codes of
   * INVALID_CREDENTIALS. If several types match one code, findAny over the hash set returns any
   * one of them.
   */
  public static MuleRuntimeException wrapException(Exception e) {
    return Optional.of(e)
        .filter(AwsServiceException.class::isInstance)
        .map(AwsServiceException.class::cast)
        .map(AwsServiceException::awsErrorDetails)
        .map(AwsErrorDetails::errorCode)
        .map(code -> code.replace('.', '_'))
        .map(SQSExceptionHandler::camelToSnake)
        .map(sqsErrorCode -> SQS_ERROR_TYPES.stream()
            .filter(errorType -> sqsErrorCode.equals(errorType.name())
                || errorType.getErrorCodes().contains(sqsErrorCode))
            .findAny())
        .filter(Optional::isPresent)
        .map(Optional::get)
        .<MuleRuntimeException>map(errorType -> new ModuleException(errorType, e))
        .orElseGet(() -> new SQSRuntimeException(e));
  }

  /**
   * Inserts an underscore between a lowercase letter and the run of capitals after it, so AWS
   * stays whole, then uppercases the result.
   */
  private static String camelToSnake(String camelCaseString) {
    return camelCaseString.replaceAll("([a-z])([A-Z]+)", "$1_$2").toUpperCase();
  }
}
