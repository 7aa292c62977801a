/*
 * Pages through the subscriptions of one topic using the caller's request. It shares its converter
 * with SubscriptionsPagingProvider, so both listings yield identical Subscription models.
 */
package org.mule.extension.sns.internal.operation.paging;

import com.amazonaws.services.sns.model.ListSubscriptionsByTopicRequest;
import com.amazonaws.services.sns.model.ListSubscriptionsByTopicResult;

import org.mule.extension.sns.api.model.Subscription;
import org.mule.extension.sns.internal.connection.SNSConnection;

public class SubscriptionsByTopicPagingProvider
    extends SNSPagingProvider<Subscription, com.amazonaws.services.sns.model.Subscription, ListSubscriptionsByTopicRequest, ListSubscriptionsByTopicResult> {

  public SubscriptionsByTopicPagingProvider(ListSubscriptionsByTopicRequest request) {
    // Each later page reuses this request with the next token set on it.
    super(request, SNSConnection::listSubscriptionsByTopic, ListSubscriptionsByTopicResult::getNextToken,
          ListSubscriptionsByTopicRequest::withNextToken, ListSubscriptionsByTopicResult::new,
          ListSubscriptionsByTopicResult::getSubscriptions, SubscriptionsPagingProvider::getSubscription);
  }
}
