/*
 * Reports the common error types from CommonErrorTypeProvider plus OVER_LIMIT, added to the fresh
 * mutable set the parent builds on each call.
 */
package org.mule.extension.sqs.internal.error.provider;

import java.util.Set;

import org.mule.extension.sqs.internal.error.SQSErrorType;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class AddPermissionErrorTypeProvider extends CommonErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    Set<ErrorTypeDefinition> errorTypes = super.getErrorTypes();
    errorTypes.add(SQSErrorType.OVER_LIMIT);
    return errorTypes;
  }
}
