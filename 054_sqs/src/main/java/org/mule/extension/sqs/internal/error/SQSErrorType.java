/*
 * Defines the connector's error types for the Mule runtime, each with an optional parent type and
 * a set of service error codes. SQSExceptionHandler picks a type when a converted service code
 * equals either the type's constant name or one of its codes.
 */
package org.mule.extension.sqs.internal.error;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;
import org.mule.runtime.extension.api.error.MuleErrors;

/**
 * SQS connector error types.
 * <p>
 * Contains all possible custom and common exceptions which can be thrown by the connector.
 *
 */
public enum SQSErrorType implements ErrorTypeDefinition<SQSErrorType> {

  CONNECTIVITY(MuleErrors.CONNECTIVITY),
  SECURITY(MuleErrors.SECURITY),
  INVALID_DATA(InvalidDataErrorCodes.getErrorCodes()),
  /**
   * A constant can name another as its parent only if that one is declared above it, which is why
   * SECURITY and INVALID_DATA come first.
   */
  ACCESS_DENIED(SECURITY, AccessDeniedErrorCodes.getErrorCodes()),
  INTERNAL_FAILURE,
  INVALID_CREDENTIALS(SECURITY, InvalidCredentials.getErrorCodes()),
  INVALID_URL(MuleErrors.VALIDATION),
  OPT_IN_REQUIRED(SECURITY),
  REQUEST_EXPIRED(SECURITY),
  /**
   * These carry no codes, so they match only by name; for example, a code ThrottlingException
   * becomes THROTTLING_EXCEPTION.
   */
  SERVICE_UNAVAILABLE, THROTTLING_EXCEPTION,
  MESSAGE_NOT_IN_FLIGHT(Collections.singleton("AWS_SIMPLE_QUEUE_SERVICE_MESSAGE_NOT_IN_FLIGHT")),
  PURGE_QUEUE_IN_PROGRESS(Collections.singleton("AWS_SIMPLE_QUEUE_SERVICE_PURGE_QUEUE_IN_PROGRESS")),
  QUEUE_DELETED_RECENTLY(Collections.singleton("AWS_SIMPLE_QUEUE_SERVICE_QUEUE_DELETED_RECENTLY")),
  OVER_LIMIT, QUEUE_ALREADY_EXISTS,
  // Child to Invalid Data
  MESSAGE_SIZE_THRESHOLD_OUT_OF_RANGE(INVALID_DATA),
  PARAMETER_OUT_OF_RANGE(INVALID_DATA),
  // Child to Access Denied
  S3_BUCKET_ACCESS_DENIED(ACCESS_DENIED),
  // No Related Parent
  S3_BUCKET_NOT_FOUND;

  private final ErrorTypeDefinition<? extends Enum<?>> parent;
  private final Set<String> errorCodes;

  /**
   * The four constructors set a missing code set to an empty set and a missing parent to null.
   */
  SQSErrorType() {
    this.errorCodes = Collections.emptySet();
    this.parent = null;
  }

  SQSErrorType(ErrorTypeDefinition<? extends Enum<?>> parent) {
    this.errorCodes = Collections.emptySet();
    this.parent = parent;
  }

  SQSErrorType(Set<String> errorCodes) {
    this.errorCodes = errorCodes;
    this.parent = null;
  }

  SQSErrorType(ErrorTypeDefinition<? extends Enum<?>> parent, Set<String> errorCodes) {
    this.parent = parent;
    this.errorCodes = errorCodes;
  }

  /**
   * Returns an empty Optional for top-level types, whose parent is null.
   */
  @Override
  public Optional<ErrorTypeDefinition<? extends Enum<?>>> getParent() {
    return Optional.ofNullable(parent);
  }

  @Override
  public Set<String> getErrorCodes() {
    return errorCodes;
  }
}
