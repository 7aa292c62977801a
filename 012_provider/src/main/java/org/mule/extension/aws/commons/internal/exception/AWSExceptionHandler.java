package org.mule.extension.aws.commons.internal.exception;

import com.amazonaws.AmazonServiceException;

import java.util.Optional;
import java.util.stream.Stream;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.exception.ExceptionHandler;

/**
 * Maps an AWS service error code onto the connector's error type of the same name in upper snake
 * case (ResourceNotFoundException becomes RESOURCE_NOT_FOUND_EXCEPTION); other failures become
 * UNKNOWN. Errors the connector already typed pass through.
 */
public class AWSExceptionHandler<E extends Enum<E> & ErrorTypeDefinition<E>> extends ExceptionHandler {

  private final Class<E> errorTypeClass;

  public AWSExceptionHandler(Class<E> errorTypeClass) {
    this.errorTypeClass = errorTypeClass;
  }

  @Override
  public Exception enrichException(Exception e) {
    if (e instanceof ModuleException) {
      return e;
    }
    E errorType = Optional.of(e).filter(AmazonServiceException.class::isInstance)
        .map(exception -> toErrorTypeName(((AmazonServiceException) exception).getErrorCode()))
        .flatMap(name -> Stream.of(errorTypeClass.getEnumConstants()).filter(type -> type.name().equals(name)).findFirst())
        .orElseGet(() -> Enum.valueOf(errorTypeClass, "UNKNOWN"));
    return new ModuleException(errorType, e);
  }

  public static String toErrorTypeName(String errorCode) {
    return errorCode == null ? null
        : errorCode.replaceAll("([a-z0-9])([A-Z])", "$1_$2").replaceAll("([A-Z])([A-Z][a-z])", "$1_$2").toUpperCase();
  }
}
