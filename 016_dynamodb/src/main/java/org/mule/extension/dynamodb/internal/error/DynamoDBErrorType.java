/*
 * Lists the Mule error types the DynamoDB connector can raise. The error type provider exposes
 * every constant, so a constant added here is listed there too.
 */
package org.mule.extension.dynamodb.internal.error;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public enum DynamoDBErrorType implements ErrorTypeDefinition<DynamoDBErrorType> {

  ACCESS_DENIED_EXCEPTION, CONDITIONAL_CHECK_FAILED_EXCEPTION, INCOMPLETE_SIGNATURE_EXCEPTION,
  ITEM_COLLECTION_SIZE_LIMIT_EXCEEDED_EXCEPTION, LIMIT_EXCEEDED_EXCEPTION, MISSING_AUTHENTICATION_TOKEN_EXCEPTION,
  PROVISIONED_THROUGHPUT_EXCEEDED_EXCEPTION, RESOURCE_IN_USE_EXCEPTION, RESOURCE_NOT_FOUND_EXCEPTION, THROTTLING_EXCEPTION,
  UNRECOGNIZED_CLIENT_EXCEPTION, UNKNOWN, VALIDATION_EXCEPTION

}
