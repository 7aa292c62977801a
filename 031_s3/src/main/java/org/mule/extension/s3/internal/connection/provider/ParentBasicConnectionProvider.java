/*
 * Adapts the shared basic connection provider to S3 by fixing its client types to a synchronous S3
 * client and an asynchronous SQS client. Only the connection type C stays open for subclasses.
 */
package org.mule.extension.s3.internal.connection.provider;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.sqs.AmazonSQSAsync;
import com.amazonaws.services.sqs.AmazonSQSAsyncClientBuilder;

import java.util.function.BiFunction;

import org.mule.extension.aws.commons.internal.connection.AWSConnection;
import org.mule.extension.aws.commons.internal.connection.provider.BasicConnectionProvider;

/**
 * The commons basic provider bound to an S3 client and an SQS async client.
 */
public class ParentBasicConnectionProvider<C extends AWSConnection<AmazonS3, AmazonSQSAsync>>
    extends BasicConnectionProvider<AmazonS3, AmazonSQSAsync, AmazonS3ClientBuilder, AmazonSQSAsyncClientBuilder, C> {

  /**
   * The function that combines an S3 client and an SQS client into C goes to the parent together
   * with new standard builders created for this instance.
   */
  public ParentBasicConnectionProvider(BiFunction<AmazonS3, AmazonSQSAsync, C> connectionConstructor) {
    super(connectionConstructor, AmazonS3ClientBuilder.standard(), AmazonSQSAsyncClientBuilder.standard());
  }
}
