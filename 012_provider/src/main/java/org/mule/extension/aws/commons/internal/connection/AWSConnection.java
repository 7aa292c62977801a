package org.mule.extension.aws.commons.internal.connection;

import com.amazonaws.AmazonWebServiceClient;

import org.mule.connectors.commons.template.connection.ConnectorConnection;
import org.mule.extension.aws.commons.internal.exception.AWSConnectionException;

/**
 * Holds the synchronous and the asynchronous client that a connection provider built.
 */
public class AWSConnection<AWS_CLIENT, AWS_ASYNC_CLIENT> implements ConnectorConnection {

  private final AWS_CLIENT awsClient;
  private final AWS_ASYNC_CLIENT awsAsyncClient;

  public AWSConnection(AWS_CLIENT awsClient, AWS_ASYNC_CLIENT awsAsyncClient) {
    this.awsClient = awsClient;
    this.awsAsyncClient = awsAsyncClient;
  }

  public AWS_CLIENT getAwsClient() {
    return awsClient;
  }

  public AWS_ASYNC_CLIENT getAwsAsyncClient() {
    return awsAsyncClient;
  }

  /**
   * Sends no request; connections that can check their client override this.
   */
  @Override
  public void validate() throws AWSConnectionException {
    // Do nothing
  }

  @Override
  public void disconnect() {
    shutdown(awsClient);
    shutdown(awsAsyncClient);
  }

  private static void shutdown(Object client) {
    if (client instanceof AmazonWebServiceClient) {
      ((AmazonWebServiceClient) client).shutdown();
    }
  }
}
