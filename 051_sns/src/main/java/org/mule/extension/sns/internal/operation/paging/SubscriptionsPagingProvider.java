/*
 * Pages through subscriptions via SNSPagingProvider, starting from an empty request and mapping
 * each SDK subscription to the extension's Subscription model.
 */
package org.mule.extension.sns.internal.operation.paging;

import com.amazonaws.services.sns.model.ListSubscriptionsRequest;
import com.amazonaws.services.sns.model.ListSubscriptionsResult;

import org.mule.extension.sns.api.model.Subscription;
import org.mule.extension.sns.internal.connection.SNSConnection;

public class SubscriptionsPagingProvider
    extends SNSPagingProvider<Subscription, com.amazonaws.services.sns.model.Subscription, ListSubscriptionsRequest, ListSubscriptionsResult> {

  public SubscriptionsPagingProvider() {
    super(new ListSubscriptionsRequest(), SNSConnection::listSubscriptions, ListSubscriptionsResult::getNextToken,
          ListSubscriptionsRequest::withNextToken, ListSubscriptionsResult::new, ListSubscriptionsResult::getSubscriptions,
          SubscriptionsPagingProvider::getSubscription);
  }

  /**
   * This method is package-visible rather than private because SubscriptionsByTopicPagingProvider
   * also uses it, so a change here alters both listings. It copies the ARN, owner, protocol,
   * endpoint and topic ARN.
   */
  static Subscription getSubscription(com.amazonaws.services.sns.model.Subscription subscription) {
    return new Subscription(subscription.getSubscriptionArn(), subscription.getOwner(), subscription.getProtocol(),
                            subscription.getEndpoint(), subscription.getTopicArn());
  }
}
