/*
 * Reports the large-payload error types, which already contain the common ones, plus OVER_LIMIT,
 * added to the fresh set from its parent.
 */
package org.mule.extension.sqs.internal.error.provider;

import java.util.Set;

import org.mule.extension.sqs.internal.error.SQSErrorType;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class ReadErrorTypeProvider extends LargePayloadErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    Set<ErrorTypeDefinition> errorTypes = super.getErrorTypes();
    errorTypes.add(SQSErrorType.OVER_LIMIT);
    return errorTypes;
  }
}
