/*
 * Extends the large-payload error set with MESSAGE_NOT_IN_FLIGHT, so this provider reports the
 * eight common types, the four large-payload types and this one.
 */
package org.mule.extension.sqs.internal.error.provider;

import java.util.Set;

import org.mule.extension.sqs.internal.error.SQSErrorType;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class ChangeMessageVisibilityErrorTypeProvider extends LargePayloadErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    Set<ErrorTypeDefinition> errorTypes = super.getErrorTypes();
    errorTypes.add(SQSErrorType.MESSAGE_NOT_IN_FLIGHT);
    return errorTypes;
  }
}
