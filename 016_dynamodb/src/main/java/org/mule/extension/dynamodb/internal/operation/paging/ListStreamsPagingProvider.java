/*
 * Pages through the list of DynamoDB streams, converting each SDK stream with the model factory.
 */
package org.mule.extension.dynamodb.internal.operation.paging;

import com.amazonaws.services.dynamodbv2.model.ListStreamsRequest;
import com.amazonaws.services.dynamodbv2.model.ListStreamsResult;

import org.mule.extension.dynamodb.api.model.Stream;
import org.mule.extension.dynamodb.internal.connection.DynamoDBStreamsConnection;
import org.mule.extension.dynamodb.internal.util.DynamoDBModelFactory;

public class ListStreamsPagingProvider
    extends DynamoDBStreamsPagingProvider<Stream, com.amazonaws.services.dynamodbv2.model.Stream, ListStreamsRequest, ListStreamsResult> {

  public ListStreamsPagingProvider(ListStreamsRequest request) {
    // The last evaluated stream ARN of each response becomes the exclusive start stream ARN of the
    // next request. A null ARN ends the paging with an empty page.
    super(request,
          DynamoDBStreamsConnection::listStreams,
          ListStreamsResult::getLastEvaluatedStreamArn,
          ListStreamsRequest::withExclusiveStartStreamArn,
          ListStreamsResult::new,
          ListStreamsResult::getStreams,
          DynamoDBModelFactory::wrapStream);
  }
}
