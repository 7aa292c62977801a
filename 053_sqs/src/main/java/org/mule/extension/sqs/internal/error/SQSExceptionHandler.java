/*
 * Turns any exception into a ModuleException that carries an SQSErrorType, choosing the type from
 * the Amazon SQS error code when one matches.
 */
package org.mule.extension.sqs.internal.error;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.sqs.model.AmazonSQSException;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.exception.ExceptionHandler;

/**
 * Handles not covered error to bundle with the errors from the {@link SQSErrorTypeProvider}
 */
public class SQSExceptionHandler extends ExceptionHandler {

  /**
   * Built once per handler from the enum's names, so the name lookup below never makes valueOf
   * throw.
   */
  private Set<String> types = Stream.of(SQSErrorType.values()).map(Object::toString).collect(Collectors.toSet());

  /**
   * For example, an AmazonSQSException with the code "AWS.SimpleQueueService.NonExistentQueue"
   * maps to AWS_SimpleQueueService_NonExistentQueue. Other exception classes, null codes and
   * unknown codes all map to UNKNOWN, and the original exception is kept as the cause.
   */
  @Override
  public Exception enrichException(Exception e) {
    return new ModuleException((ErrorTypeDefinition) Optional.of(e)
        .filter(AmazonSQSException.class::isInstance)
        .map(AmazonSQSException.class::cast)
        .map(AmazonServiceException::getErrorCode)
        .map(x -> x.replace('.', '_'))
        .filter(types::contains)
        .map(SQSErrorType::valueOf)
        .orElse(SQSErrorType.UNKNOWN),
        e);
  }
}
