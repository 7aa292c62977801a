/*
 * Adapts the shared assume-role connection provider to S3 by fixing its client types to a
 * synchronous S3 client and an asynchronous SQS client. Only the connection type C stays open for
 * subclasses to choose.
 */
package org.mule.extension.s3.internal.connection.provider;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.sqs.AmazonSQSAsync;
import com.amazonaws.services.sqs.AmazonSQSAsyncClientBuilder;

import java.util.function.BiFunction;

import org.mule.extension.aws.commons.internal.connection.AWSConnection;
import org.mule.extension.aws.commons.internal.connection.provider.AssumeRoleConnectionProvider;

/**
 * The commons assume-role provider bound to an S3 client and an SQS async client.
 */
public class ParentAssumeRoleConnectionProvider<C extends AWSConnection<AmazonS3, AmazonSQSAsync>>
    extends AssumeRoleConnectionProvider<AmazonS3, AmazonSQSAsync, AmazonS3ClientBuilder, AmazonSQSAsyncClientBuilder, C> {

  /**
   * The supplied function builds a connection of type C from an S3 client and an SQS client. Each
   * instance passes the parent fresh standard SDK builders, which start from default settings.
   */
  public ParentAssumeRoleConnectionProvider(BiFunction<AmazonS3, AmazonSQSAsync, C> connectionConstructor) {
    super(connectionConstructor, AmazonS3ClientBuilder.standard(), AmazonSQSAsyncClientBuilder.standard());
  }
}
