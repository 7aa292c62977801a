/*
 * Wraps a synchronous and an asynchronous DynamoDB client and exposes one method per item, batch,
 * query, scan and table call. Each method passes its argument straight to the synchronous client
 * returned by getAwsClient and returns the SDK result unchanged. No method catches or translates
 * exceptions except validate. validate issues a listTables call to prove the credentials and
 * endpoint work, and rethrows DynamoDB service errors as the connector's AWSConnectionException.
 */
package org.mule.extension.dynamodb.internal.connection;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBAsync;
import com.amazonaws.services.dynamodbv2.model.AmazonDynamoDBException;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemRequest;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemResult;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemRequest;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemResult;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.CreateTableResult;
import com.amazonaws.services.dynamodbv2.model.DeleteItemRequest;
import com.amazonaws.services.dynamodbv2.model.DeleteItemResult;
import com.amazonaws.services.dynamodbv2.model.DeleteTableResult;
import com.amazonaws.services.dynamodbv2.model.DescribeTableResult;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemResult;
import com.amazonaws.services.dynamodbv2.model.ListTablesRequest;
import com.amazonaws.services.dynamodbv2.model.ListTablesResult;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.PutItemResult;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.QueryResult;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.model.ScanResult;
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest;
import com.amazonaws.services.dynamodbv2.model.UpdateItemResult;
import com.amazonaws.services.dynamodbv2.model.UpdateTableRequest;
import com.amazonaws.services.dynamodbv2.model.UpdateTableResult;

import org.mule.extension.aws.commons.internal.connection.AWSConnection;
import org.mule.extension.aws.commons.internal.exception.AWSConnectionException;

/**
 * Connection that delegates DynamoDB item, query and table calls to the AWS client.
 */
public class DynamoDBConnection extends AWSConnection<AmazonDynamoDB, AmazonDynamoDBAsync> {

  public DynamoDBConnection(AmazonDynamoDB awsClient, AmazonDynamoDBAsync awsAsyncClient) {
    super(awsClient, awsAsyncClient);
  }

  /**
   * The SDK result may carry unprocessed items when the service does not apply all writes; this
   * method hands them back to the caller and does not retry.
   */
  public BatchWriteItemResult batchWriteItem(BatchWriteItemRequest batchWriteItemRequest) {
    return getAwsClient().batchWriteItem(batchWriteItemRequest);
  }

  /**
   * Unprocessed keys in the result are likewise left for the caller to resubmit.
   */
  public BatchGetItemResult batchGetItem(BatchGetItemRequest batchGetItemRequest) {
    return getAwsClient().batchGetItem(batchGetItemRequest);
  }

  public GetItemResult getItem(GetItemRequest getItemRequest) {
    return getAwsClient().getItem(getItemRequest);
  }

  public PutItemResult putItem(PutItemRequest putItemRequest) {
    return getAwsClient().putItem(putItemRequest);
  }

  public DeleteItemResult deleteItem(DeleteItemRequest deleteItemRequest) {
    return getAwsClient().deleteItem(deleteItemRequest);
  }

  public UpdateItemResult updateItem(UpdateItemRequest updateItemRequest) {
    return getAwsClient().updateItem(updateItemRequest);
  }

  public CreateTableResult createTable(CreateTableRequest createTableRequest) {
    return getAwsClient().createTable(createTableRequest);
  }

  /**
   * Uses the SDK overload that takes a table name, so only the name is sent; an unknown name
   * surfaces as the SDK's ResourceNotFoundException.
   */
  public DescribeTableResult describeTable(String tableName) {
    return getAwsClient().describeTable(tableName);
  }

  public ListTablesResult listTables(ListTablesRequest listTablesRequest) {
    return getAwsClient().listTables(listTablesRequest);
  }

  /**
   * Returns only the first page of names; to read further pages, the result's last evaluated table
   * name must be passed in a ListTablesRequest.
   */
  public ListTablesResult listTables() {
    return getAwsClient().listTables();
  }

  public UpdateTableResult updateTable(UpdateTableRequest updateTableRequest) {
    return getAwsClient().updateTable(updateTableRequest);
  }

  /**
   * Query and scan results are also single pages; callers continue from the result's last
   * evaluated key.
   */
  public QueryResult query(QueryRequest queryRequest) {
    return getAwsClient().query(queryRequest);
  }

  public ScanResult scan(ScanRequest scanRequest) {
    return getAwsClient().scan(scanRequest);
  }

  public DeleteTableResult deleteTable(String tableName) {
    return getAwsClient().deleteTable(tableName);
  }

  /**
   * Only AmazonDynamoDBException is wrapped; any other runtime exception from the call, such as a
   * client-side failure before a service response, passes through unchanged.
   */
  public void validate() throws AWSConnectionException {
    try {
      getAwsClient().listTables();
    } catch (AmazonDynamoDBException e) {
      throw new AWSConnectionException("An error occurred while trying to validate the connection.", e);
    }
  }
}
