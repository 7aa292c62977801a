/*
 * Supplies the credentials for the shared connect() flow, using either the SDK's default provider
 * chain or a static pair built from the configured access and secret keys, as the common
 * parameters select.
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

/**
 * Provides a {@link AWSConnection} using static access keys or the default credentials provider chain.
 */
public class BasicConnectionProvider<
AWS_CLIENT,
AWS_ASYNC_CLIENT,
AWS_CLIENT_BUILDER extends AwsClientBuilder<AWS_CLIENT_BUILDER, AWS_CLIENT>,
AWS_ASYNC_CLIENT_BUILDER extends AwsAsyncClientBuilder<AWS_ASYNC_CLIENT_BUILDER, AWS_ASYNC_CLIENT>,
CONNECTION extends AWSConnection<AWS_CLIENT, AWS_ASYNC_CLIENT>>
    extends AWSConnectionProvider<AWS_CLIENT, AWS_ASYNC_CLIENT, AWS_CLIENT_BUILDER, AWS_ASYNC_CLIENT_BUILDER, CONNECTION> {


  public BasicConnectionProvider(BiFunction<AWS_CLIENT, AWS_ASYNC_CLIENT, CONNECTION> connectionConstructor, AWS_CLIENT_BUILDER clientBuilder, AWS_ASYNC_CLIENT_BUILDER asyncClientBuilder) {
    super(connectionConstructor, clientBuilder, asyncClientBuilder);
  }

  @Override
  protected AWSCredentialsProvider getAWSCredentialsProvider(CommonParameters commonParameters) {
    // When the default-chain flag is false, connect() has already rejected null or empty keys
    // before calling this, so BasicAWSCredentials receives both values as configured; when the
    // flag is true the keys are ignored entirely.
    return commonParameters.isTryDefaultAWSCredentialsProviderChain()
           ? new DefaultAWSCredentialsProviderChain()
           : new AWSStaticCredentialsProvider(new BasicAWSCredentials(commonParameters.getAccessKey(), commonParameters.getSecretKey()));
  }

  @Override
  public CONNECTION connect() throws ConnectionException {
    // Delegates unchanged to the inherited connect(), so the parameter checks, hooks and build
    // order stay the same.
    return super.connect();
  }
}
