/*
 * Intermediate provider adding the threshold, parameter-range and two S3 bucket error types to the
 * common set; ChangeMessageVisibilityErrorTypeProvider and ReadErrorTypeProvider build on it, so
 * changes here reach both.
 */
package org.mule.extension.sqs.internal.error.provider;

import java.util.Set;

import org.mule.extension.sqs.internal.error.SQSErrorType;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class LargePayloadErrorTypeProvider extends CommonErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    Set<ErrorTypeDefinition> errorTypes = super.getErrorTypes();
    errorTypes.add(SQSErrorType.MESSAGE_SIZE_THRESHOLD_OUT_OF_RANGE);
    errorTypes.add(SQSErrorType.PARAMETER_OUT_OF_RANGE);
    errorTypes.add(SQSErrorType.S3_BUCKET_ACCESS_DENIED);
    errorTypes.add(SQSErrorType.S3_BUCKET_NOT_FOUND);
    return errorTypes;
  }
}
