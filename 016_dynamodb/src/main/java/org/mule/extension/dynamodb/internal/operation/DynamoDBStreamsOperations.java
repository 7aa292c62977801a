/*
 * Exposes the DynamoDB Streams calls as Mule operations. describeStream and getShardIterator each
 * build an SDK request from their parameters, send it at once through the injected streams
 * connection and convert the SDK response with DynamoDBModelFactory. listStreams and getRecords
 * make no call themselves; they return paging providers holding a prepared request, and the
 * runtime supplies the connection when each page is fetched. The usual order is describeStream to
 * find a shard, getShardIterator for that shard, then getRecords with the iterator it returned.
 */
package org.mule.extension.dynamodb.internal.operation;

import com.amazonaws.services.dynamodbv2.model.DescribeStreamRequest;
import com.amazonaws.services.dynamodbv2.model.GetRecordsRequest;
import com.amazonaws.services.dynamodbv2.model.GetShardIteratorRequest;
import com.amazonaws.services.dynamodbv2.model.ListStreamsRequest;

import org.mule.extension.dynamodb.api.attributes.RequestIDAttribute;
import org.mule.extension.dynamodb.api.model.Record;
import org.mule.extension.dynamodb.api.model.Stream;
import org.mule.extension.dynamodb.api.model.StreamDescription;
import org.mule.extension.dynamodb.internal.config.DynamoDBStreamsConfiguration;
import org.mule.extension.dynamodb.internal.connection.DynamoDBStreamsConnection;
import org.mule.extension.dynamodb.internal.error.provider.DynamoDBErrorTypeProvider;
import org.mule.extension.dynamodb.internal.metadata.provider.TableValueProvider;
import org.mule.extension.dynamodb.internal.operation.paging.GetRecordsPagingProvider;
import org.mule.extension.dynamodb.internal.operation.paging.ListStreamsPagingProvider;
import org.mule.extension.dynamodb.internal.util.DynamoDBModelFactory;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.annotation.values.OfValues;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.streaming.PagingProvider;

/**
 * Declares the error types listed by DynamoDBErrorTypeProvider for every operation in this class.
 */
@Throws(DynamoDBErrorTypeProvider.class)
public class DynamoDBStreamsOperations {

  @Summary("List streams")
  public PagingProvider<DynamoDBStreamsConnection, Result<Stream, RequestIDAttribute>> listStreams(
                                                                                                   @Optional @OfValues(TableValueProvider.class) String tableName) {
    // A null tableName is set on the request unchanged. Only the request template is built here,
    // and nothing is sent until the first page is requested.
    return new ListStreamsPagingProvider(new ListStreamsRequest().withTableName(tableName));
  }

  @Summary("Describe stream")
  public Result<StreamDescription, RequestIDAttribute> describeStream(@Config DynamoDBStreamsConfiguration config,
                                                                      @Connection DynamoDBStreamsConnection client,
                                                                      String streamARN) {
    return DynamoDBModelFactory.describeStream(client.describeStream(new DescribeStreamRequest().withStreamArn(streamARN)));
  }

  @Summary("Get shard iterator")
  @MediaType("text/plain")
  public Result<String, RequestIDAttribute> getShardIterator(@Config DynamoDBStreamsConfiguration config,
                                                             @Connection DynamoDBStreamsConnection client,
                                                             String shardId,
                                                             @Summary("Determines how the shard iterator is used.") String shardIteratorType,
                                                             @Optional String startingSequenceNumber,
                                                             String streamARN) {
    // shardIteratorType is passed as a raw string. Under the DynamoDB Streams API, a starting
    // sequence number is used only with the AT_SEQUENCE_NUMBER and AFTER_SEQUENCE_NUMBER types,
    // not with TRIM_HORIZON or LATEST.
    return DynamoDBModelFactory.getShardIterator(client.getShardIterator(new GetShardIteratorRequest().withShardId(shardId).withStreamArn(streamARN)
        .withShardIteratorType(shardIteratorType).withSequenceNumber(startingSequenceNumber)));
  }

  public PagingProvider<DynamoDBStreamsConnection, Result<Record, RequestIDAttribute>> getRecords(
                                                                                                 @Summary("A shard iterator that was retrieved from a previous GetShardIterator operation.") String shardIterator) {
    // Only the caller's iterator is set here; how later pages advance is left to
    // GetRecordsPagingProvider.
    return new GetRecordsPagingProvider(new GetRecordsRequest().withShardIterator(shardIterator));
  }


}
