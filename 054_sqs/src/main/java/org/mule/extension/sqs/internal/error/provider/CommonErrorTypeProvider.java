/*
 * Base error-type provider listing the eight SQS errors that every subclass in this package
 * inherits. Each call builds a new mutable HashSet, which is what lets subclasses call
 * super.getErrorTypes() and add their own types without affecting other providers or later calls.
 */
package org.mule.extension.sqs.internal.error.provider;

import java.util.HashSet;
import java.util.Set;

import org.mule.extension.sqs.internal.error.SQSErrorType;
import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class CommonErrorTypeProvider implements ErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    Set<ErrorTypeDefinition> errorTypes = new HashSet<>();
    errorTypes.add(SQSErrorType.INVALID_DATA);
    errorTypes.add(SQSErrorType.ACCESS_DENIED);
    errorTypes.add(SQSErrorType.INTERNAL_FAILURE);
    errorTypes.add(SQSErrorType.INVALID_CREDENTIALS);
    errorTypes.add(SQSErrorType.OPT_IN_REQUIRED);
    errorTypes.add(SQSErrorType.REQUEST_EXPIRED);
    errorTypes.add(SQSErrorType.SERVICE_UNAVAILABLE);
    errorTypes.add(SQSErrorType.THROTTLING_EXCEPTION);
    return errorTypes;
  }
}
