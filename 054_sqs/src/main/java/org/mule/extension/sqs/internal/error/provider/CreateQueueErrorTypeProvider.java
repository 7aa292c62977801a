/*
 * Reports the common error types plus QUEUE_DELETED_RECENTLY and QUEUE_ALREADY_EXISTS, both added
 * to the new set returned by CommonErrorTypeProvider.
 */
package org.mule.extension.sqs.internal.error.provider;

import java.util.Set;

import org.mule.extension.sqs.internal.error.SQSErrorType;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class CreateQueueErrorTypeProvider extends CommonErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    Set<ErrorTypeDefinition> errorTypes = super.getErrorTypes();
    errorTypes.add(SQSErrorType.QUEUE_DELETED_RECENTLY);
    errorTypes.add(SQSErrorType.QUEUE_ALREADY_EXISTS);
    return errorTypes;
  }
}
