/*
 * Pages through the stream records of one shard. Each response's next shard iterator is set on the
 * request for the following call, and each SDK record is converted by the model factory.
 */
package org.mule.extension.dynamodb.internal.operation.paging;

import com.amazonaws.services.dynamodbv2.model.GetRecordsRequest;
import com.amazonaws.services.dynamodbv2.model.GetRecordsResult;

import org.mule.extension.dynamodb.api.model.Record;
import org.mule.extension.dynamodb.internal.connection.DynamoDBStreamsConnection;
import org.mule.extension.dynamodb.internal.util.DynamoDBModelFactory;

public class GetRecordsPagingProvider
    extends DynamoDBStreamsPagingProvider<Record, com.amazonaws.services.dynamodbv2.model.Record, GetRecordsRequest, GetRecordsResult> {

  public GetRecordsPagingProvider(GetRecordsRequest request) {
    // Paging stops only when a response carries no next shard iterator.
    super(request, DynamoDBStreamsConnection::getRecords,
          GetRecordsResult::getNextShardIterator,
          GetRecordsRequest::withShardIterator,
          GetRecordsResult::new,
          GetRecordsResult::getRecords,
          DynamoDBModelFactory::wrapRecord);
  }
}
