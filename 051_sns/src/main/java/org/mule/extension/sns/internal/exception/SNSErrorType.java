/*
 * Error types the connector declares to the Mule runtime; most names match SNS service error
 * codes, and SNSErrorTypeProvider reports every constant.
 */
package org.mule.extension.sns.internal.exception;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/**
 * SNS Specific ErrorTypes
 */
public enum SNSErrorType implements ErrorTypeDefinition<SNSErrorType> {
  AuthorizationError,
  EndpointDisabled,
  InvalidParameter,
  InvalidParameterValue,
  InternalError,
  NotFound,
  PlatformApplicationDisabled,
  SubscriptionLimitExceeded,
  Throttled,
  TopicLimitExceeded,
  UNDEFINED_TOPIC,
  UNKNOWN;
}
