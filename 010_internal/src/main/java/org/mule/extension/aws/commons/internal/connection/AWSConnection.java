package org.mule.extension.aws.commons.internal.connection;

import com.amazonaws.AmazonWebServiceClient;

import org.mule.connectors.commons.template.connection.ConnectorConnection;
import org.mule.extension.aws.commons.internal.exception.AWSConnectionException;

public class AWSConnection<T> implements ConnectorConnection {

  private final T awsClient;

  public AWSConnection(T awsClient) {
    this.awsClient = awsClient;
  }

  public T getAwsClient() {
    return awsClient;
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
    // The cast throws ClassCastException when the client is not an AmazonWebServiceClient, since T
    // itself has no bound.
    AmazonWebServiceClient.class.cast(awsClient).shutdown();
  }
}
