/*
 * Wraps the DynamoDB Streams synchronous and asynchronous clients, forwarding each of its four
 * calls to the synchronous client and returning the SDK result unchanged. The calls follow the
 * service's reading order: listStreams and describeStream find a stream's shards, getShardIterator
 * opens a position in one shard, and getRecords reads from that iterator. The class does not
 * enforce this order or keep any iterator itself.
 */
package org.mule.extension.dynamodb.internal.connection;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDBStreams;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBStreamsAsync;
import com.amazonaws.services.dynamodbv2.model.DescribeStreamRequest;
import com.amazonaws.services.dynamodbv2.model.DescribeStreamResult;
import com.amazonaws.services.dynamodbv2.model.GetRecordsRequest;
import com.amazonaws.services.dynamodbv2.model.GetRecordsResult;
import com.amazonaws.services.dynamodbv2.model.GetShardIteratorRequest;
import com.amazonaws.services.dynamodbv2.model.GetShardIteratorResult;
import com.amazonaws.services.dynamodbv2.model.ListStreamsRequest;
import com.amazonaws.services.dynamodbv2.model.ListStreamsResult;

import org.mule.extension.aws.commons.internal.connection.AWSConnection;

/**
 * Connection that delegates DynamoDB Streams calls to the AWS client.
 */
public class DynamoDBStreamsConnection extends AWSConnection<AmazonDynamoDBStreams, AmazonDynamoDBStreamsAsync> {

  public DynamoDBStreamsConnection(AmazonDynamoDBStreams awsClient, AmazonDynamoDBStreamsAsync awsAsyncClient) {
    super(awsClient, awsAsyncClient);
  }

  public DescribeStreamResult describeStream(DescribeStreamRequest describeStreamRequest) {
    return getAwsClient().describeStream(describeStreamRequest);
  }

  public GetShardIteratorResult getShardIterator(GetShardIteratorRequest getShardIteratorRequest) {
    return getAwsClient().getShardIterator(getShardIteratorRequest);
  }

  /**
   * Each result carries the next shard iterator, which the caller must pass to the following
   * getRecords call to keep reading the shard.
   */
  public GetRecordsResult getRecords(GetRecordsRequest getRecordsRequest) {
    return getAwsClient().getRecords(getRecordsRequest);
  }

  public ListStreamsResult listStreams(ListStreamsRequest listStreamsRequest) {
    return getAwsClient().listStreams(listStreamsRequest);
  }

}
