/*
 * Ties the shared assume-role provider to SQS. It fixes the client type to AmazonSQS and supplies
 * a fresh standard SQS client builder, while the caller decides which connection type wraps the
 * built client.
 */
package org.mule.extension.sqs.internal.connection.provider;

import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;

import java.util.function.Function;

import org.mule.extension.aws.commons.internal.connection.AWSConnection;
import org.mule.runtime.extension.api.annotation.Alias;

@Alias("role")
public class ParentAssumeRoleConnectionProvider<CONNECTION extends AWSConnection<AmazonSQS, ?>>
    extends
    org.mule.extension.aws.commons.internal.connection.provider.AssumeRoleConnectionProvider<AmazonSQS, AmazonSQSClientBuilder, CONNECTION> {

  public ParentAssumeRoleConnectionProvider(Function<AmazonSQS, CONNECTION> connectionConstructor) {
    super(connectionConstructor, AmazonSQSClientBuilder.standard());
  }

}
