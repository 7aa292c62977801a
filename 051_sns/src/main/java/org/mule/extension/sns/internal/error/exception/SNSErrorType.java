/*
 * Error types of the SNS connector: the connector declares them through @ErrorTypes, and each
 * SNSException carries one, e.g. UNDEFINED_TOPIC.
 */
package org.mule.extension.sns.internal.error.exception;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public enum SNSErrorType implements ErrorTypeDefinition<SNSErrorType> {
  AUTHORIZATION_ERROR,
  ENDPOINT_DISABLED,
  INTERNAL_ERROR,
  INVALID_PARAMETER,
  INVALID_PARAMETER_VALUE,
  NOT_FOUND,
  PLATFORM_APPLICATION_DISABLED,
  SUBSCRIPTION_LIMIT_EXCEEDED,
  THROTTLED,
  TOPIC_LIMIT_EXCEEDED,
  UNDEFINED_TOPIC,
  UNKNOWN
}
