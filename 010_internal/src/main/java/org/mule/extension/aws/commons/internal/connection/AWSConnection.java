package org.mule.extension.aws.commons.internal.connection;

import com.amazonaws.AmazonWebServiceClient;

import org.mule.connectors.commons.template.connection.ConnectorConnection;
import org.mule.extension.aws.commons.internal.exception.AWSConnectionException;

public class AWSConnection<T, A> implements ConnectorConnection {

  private final T awsClient;
  private final A awsAsyncClient;

  public AWSConnection(T awsClient, A awsAsyncClient) {
    this.awsClient = awsClient;
    this.awsAsyncClient = awsAsyncClient;
  }

  public T getAwsClient() {
    return awsClient;
  }

  public A getAwsAsyncClient() {
    return awsAsyncClient;
  }

  /**
   * Always succeeds, because no request is sent to check the client.
   */
  @Override
  public void validate() throws AWSConnectionException {
    // Do nothing
  }

  @Override
  public void disconnect() {
    // The cast throws ClassCastException when a client is not an AmazonWebServiceClient, since T
    // and A themselves have no bound.
    AmazonWebServiceClient.class.cast(awsClient).shutdown();
    AmazonWebServiceClient.class.cast(awsAsyncClient).shutdown();
  }
}
