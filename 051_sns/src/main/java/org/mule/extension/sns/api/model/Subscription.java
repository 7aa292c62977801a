/*
 * Represents one subscription as five strings in a serializable value object: subscription ARN,
 * owner, protocol, endpoint and topic ARN. Equality and hashing cover all five fields.
 */
package org.mule.extension.sns.api.model;

import java.io.Serializable;
import java.util.Objects;

public class Subscription implements Serializable {

  private static final long serialVersionUID = 9002051624859339297L;

  private String subscriptionArn;
  private String owner;
  private String protocol;
  private String endpoint;
  private String topicArn;

  /**
   * Leaves every field null; equals treats two such instances as equal.
   */
  public Subscription() {
  }

  /**
   * All five arguments are positional strings, so swapping two, such as protocol and endpoint,
   * still compiles.
   */
  public Subscription(String subscriptionArn, String owner, String protocol, String endpoint, String topicArn) {
    this.subscriptionArn = subscriptionArn;
    this.owner = owner;
    this.protocol = protocol;
    this.endpoint = endpoint;
    this.topicArn = topicArn;
  }

  public String getEndpoint() {
    return endpoint;
  }

  public String getOwner() {
    return owner;
  }

  public String getProtocol() {
    return protocol;
  }

  public String getSubscriptionArn() {
    return subscriptionArn;
  }

  public String getTopicArn() {
    return topicArn;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Subscription that = (Subscription) o;
    // Every field must match, so two subscriptions that differ only in protocol are unequal.
    return Objects.equals(subscriptionArn, that.subscriptionArn) &&
            Objects.equals(owner, that.owner) &&
            Objects.equals(protocol, that.protocol) &&
            Objects.equals(endpoint, that.endpoint) &&
            Objects.equals(topicArn, that.topicArn);
  }

  @Override
  public int hashCode() {
    return Objects.hash(subscriptionArn, owner, protocol, endpoint, topicArn);
  }
}
