/*
 * Binds the shared AWS assume-role provider to SNS by fixing its client types to AmazonSNS and
 * AmazonSNSAsync and supplying SNS client builders, while leaving the concrete connection type to
 * subclasses.
 */
package org.mule.extension.sns.internal.connection.provider;

import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.AmazonSNSAsync;
import com.amazonaws.services.sns.AmazonSNSAsyncClientBuilder;
import com.amazonaws.services.sns.AmazonSNSClientBuilder;

import java.util.function.BiFunction;

import org.mule.extension.aws.commons.internal.connection.AWSConnection;
import org.mule.runtime.extension.api.annotation.Alias;

@Alias("role")
public class ParentAssumeRoleConnectionProvider<CONNECTION extends AWSConnection<AmazonSNS, AmazonSNSAsync>>
  extends org.mule.extension.aws.commons.internal.connection.provider.AssumeRoleConnectionProvider<AmazonSNS, AmazonSNSAsync, AmazonSNSClientBuilder, AmazonSNSAsyncClientBuilder, CONNECTION> {

  public ParentAssumeRoleConnectionProvider(BiFunction<AmazonSNS, AmazonSNSAsync, CONNECTION> connectionConstructor) {
    // Each provider instance gets its own new standard builders from the AWS SDK, one sync and one
    // async.
    super(connectionConstructor, AmazonSNSClientBuilder.standard(), AmazonSNSAsyncClientBuilder.standard());
  }
}
