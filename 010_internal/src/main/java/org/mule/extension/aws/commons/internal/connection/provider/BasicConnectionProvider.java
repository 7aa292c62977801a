/*
 * Supplies the credentials for the shared connect flow: the SDK's default provider chain, or a
 * fixed key pair taken from the common parameters.
 */
package org.mule.extension.aws.commons.internal.connection.provider;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.client.builder.AwsClientBuilder;

import java.util.function.Function;

import org.mule.extension.aws.commons.internal.connection.AWSConnection;
import org.mule.extension.aws.commons.internal.connection.provider.parameter.CommonParameters;

public class BasicConnectionProvider<AWS_CLIENT, AWS_CLIENT_BUILDER extends AwsClientBuilder<AWS_CLIENT_BUILDER, AWS_CLIENT>, CONNECTION extends AWSConnection<AWS_CLIENT, ?>>
    extends AWSConnectionProvider<AWS_CLIENT, AWS_CLIENT_BUILDER, CONNECTION> {

  public BasicConnectionProvider(Function<AWS_CLIENT, CONNECTION> connectionConstructor, AWS_CLIENT_BUILDER clientBuilder) {
    super(connectionConstructor, clientBuilder);
  }

  @Override
  protected AWSCredentialsProvider getAWSCredentialsProvider(CommonParameters commonParameters) {
    // With the flag off, connect has already rejected null or empty keys before this call, so the
    // static provider gets non-empty strings; with it on, the keys are ignored and the chain finds
    // credentials at request time.
    return commonParameters.isTryDefaultAWSCredentialsProviderChain()
        ? new DefaultAWSCredentialsProviderChain()
        : new AWSStaticCredentialsProvider(new BasicAWSCredentials(commonParameters.getAccessKey(),
                                                                   commonParameters.getSecretKey()));
  }
}
