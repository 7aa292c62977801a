/*
 * Abstract base that ties the shared fixed-credential provider to SQS. Each instance passes a new
 * standard AmazonSQSClientBuilder, along with the caller's factory that wraps the resulting client
 * in a connection.
 */
package org.mule.extension.sqs.internal.connection.provider;

import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;

import java.util.function.Function;

import org.mule.extension.aws.commons.internal.connection.AWSConnection;

public abstract class ParentBasicConnectionProvider<CONNECTION extends AWSConnection<AmazonSQS, ?>>
    extends
    org.mule.extension.aws.commons.internal.connection.provider.BasicConnectionProvider<AmazonSQS, AmazonSQSClientBuilder, CONNECTION> {

  public ParentBasicConnectionProvider(Function<AmazonSQS, CONNECTION> connectionConstructor) {
    super(connectionConstructor, AmazonSQSClientBuilder.standard());
  }

}
