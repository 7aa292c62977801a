package org.mule.extension.sns.api.model;

/**
 * Supported protocols for SNS subscription
 */
public enum SubscriptionProtocol {
  /**
   * The enum holds only constant names; it defines no SNS protocol strings itself.
   */
  HTTP,
  HTTPS,
  EMAIL,
  EMAIL_JSON,
  SMS,
  SQS,
  APPLICATION,
  LAMBDA
}
