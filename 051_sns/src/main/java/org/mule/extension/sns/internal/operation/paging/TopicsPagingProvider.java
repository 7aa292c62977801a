/*
 * Pages through SNS topics starting from an empty request and emits only each topic's ARN as a
 * String, not a topic model.
 */
package org.mule.extension.sns.internal.operation.paging;

import com.amazonaws.services.sns.model.ListTopicsRequest;
import com.amazonaws.services.sns.model.ListTopicsResult;
import com.amazonaws.services.sns.model.Topic;

import org.mule.extension.sns.internal.connection.SNSConnection;

public class TopicsPagingProvider
    extends SNSPagingProvider<String, Topic, ListTopicsRequest, ListTopicsResult> {


  public TopicsPagingProvider() {
    // Topic::getTopicArn is the converter, which is why the item type is String.
    super(new ListTopicsRequest(), SNSConnection::listTopics, ListTopicsResult::getNextToken,
          ListTopicsRequest::withNextToken, ListTopicsResult::new, ListTopicsResult::getTopics, Topic::getTopicArn);
  }
}
