/*
 * Reports the common error types plus PURGE_QUEUE_IN_PROGRESS, added to the fresh mutable set that
 * CommonErrorTypeProvider builds on each call.
 */
package org.mule.extension.sqs.internal.error.provider;

import java.util.Set;

import org.mule.extension.sqs.internal.error.SQSErrorType;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class PurgeQueueErrorTypeProvider extends CommonErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    Set<ErrorTypeDefinition> errorTypes = super.getErrorTypes();
    errorTypes.add(SQSErrorType.PURGE_QUEUE_IN_PROGRESS);
    return errorTypes;
  }
}
