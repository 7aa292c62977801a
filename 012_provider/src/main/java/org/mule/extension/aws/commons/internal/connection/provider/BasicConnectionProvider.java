/*
 * Authenticates directly with either the AWS default credentials provider chain or the configured
 * static access and secret keys, with no role assumption; connection building is left to the base
 * class.
 */
package org.mule.extension.aws.commons.internal.connection.provider;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.client.builder.AwsAsyncClientBuilder;
import com.amazonaws.client.builder.AwsClientBuilder;

import java.util.function.BiFunction;

import org.mule.extension.aws.commons.internal.connection.AWSConnection;
import org.mule.extension.aws.commons.internal.connection.provider.parameter.CommonParameters;
import org.mule.runtime.api.connection.ConnectionException;

public class BasicConnectionProvider<AWS_CLIENT, AWS_ASYNC_CLIENT, AWS_CLIENT_BUILDER extends AwsClientBuilder<AWS_CLIENT_BUILDER,AWS_CLIENT>, AWS_ASYNC_CLIENT_BUILDER extends AwsAsyncClientBuilder<AWS_ASYNC_CLIENT_BUILDER,AWS_ASYNC_CLIENT>, CONNECTION extends AWSConnection<AWS_CLIENT, AWS_ASYNC_CLIENT>>
    extends AWSConnectionProvider<AWS_CLIENT, AWS_ASYNC_CLIENT, AWS_CLIENT_BUILDER, AWS_ASYNC_CLIENT_BUILDER, CONNECTION>
{

  public BasicConnectionProvider(BiFunction<AWS_CLIENT, AWS_ASYNC_CLIENT, CONNECTION> connectionConstructor,
                                 AWS_CLIENT_BUILDER clientBuilder,
                                 AWS_ASYNC_CLIENT_BUILDER asyncClientBuilder)
  {
    super(connectionConstructor, clientBuilder, asyncClientBuilder);
  }

  @Override
  protected AWSCredentialsProvider getAWSCredentialsProvider(CommonParameters commonParameters) {
    // A new DefaultAWSCredentialsProviderChain is created on each call, once for each of the two
    // builders. In the static branch, connect has already rejected null or "" keys before this
    // method runs.
    return commonParameters.isTryDefaultAWSCredentialsProviderChain() ? new DefaultAWSCredentialsProviderChain()
                                                                      : new AWSStaticCredentialsProvider(new BasicAWSCredentials(commonParameters
                                                                          .getAccessKey(), commonParameters.getSecretKey()));
  }

  @Override
  public CONNECTION connect() throws ConnectionException {
    // Delegates unchanged, so connect behaves exactly as in the base class.
    return super.connect();
  }
}
