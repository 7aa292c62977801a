package org.mule.extension.aws.commons.internal.connection.provider;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.client.builder.AwsAsyncClientBuilder;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClient;
import com.amazonaws.services.securitytoken.model.AssumeRoleRequest;
import com.amazonaws.services.securitytoken.model.AssumeRoleResult;

import java.util.function.BiFunction;

import org.mule.extension.aws.commons.internal.connection.AWSConnection;
import org.mule.extension.aws.commons.internal.connection.provider.parameter.CommonParameters;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

/**
 * Provides a {@link AWSConnection} whose credentials are obtained by assuming a role.
 */
public class AssumeRoleConnectionProvider<
AWS_CLIENT,
AWS_ASYNC_CLIENT,
AWS_CLIENT_BUILDER extends AwsClientBuilder<AWS_CLIENT_BUILDER, AWS_CLIENT>,
AWS_ASYNC_CLIENT_BUILDER extends AwsAsyncClientBuilder<AWS_ASYNC_CLIENT_BUILDER, AWS_ASYNC_CLIENT>,
CONNECTION extends AWSConnection<AWS_CLIENT, AWS_ASYNC_CLIENT>>
    extends AWSConnectionProvider<AWS_CLIENT, AWS_ASYNC_CLIENT, AWS_CLIENT_BUILDER, AWS_ASYNC_CLIENT_BUILDER, CONNECTION> {

  @Parameter
  @DisplayName("Role ARN")
  @Placement(order = 1)
  private String roleARN;

  public AssumeRoleConnectionProvider(BiFunction<AWS_CLIENT, AWS_ASYNC_CLIENT, CONNECTION> connectionConstructor, AWS_CLIENT_BUILDER clientBuilder, AWS_ASYNC_CLIENT_BUILDER asyncClientBuilder) {
    super(connectionConstructor, clientBuilder, asyncClientBuilder);
  }

  @Override
  protected AWSCredentialsProvider getAWSCredentialsProvider(CommonParameters commonParameters) {
    // With the default-chain flag, the STS client uses its no-argument constructor. Otherwise it
    // signs with the configured access and secret key.
    AWSSecurityTokenServiceClient tokenService = commonParameters.isTryDefaultAWSCredentialsProviderChain()
                                                 ? new AWSSecurityTokenServiceClient()
                                                 : new AWSSecurityTokenServiceClient(new BasicAWSCredentials(commonParameters.getAccessKey(), commonParameters.getSecretKey()));

    // Each call makes one STS request that lasts one hour (3600 seconds) and always uses the
    // session name "WithRoleARN". connect() calls this twice, so one connection makes two
    // requests.
    AssumeRoleResult assumeResult;
    try {
      assumeResult = tokenService.assumeRole(new AssumeRoleRequest()
                                                 .withRoleArn(this.roleARN)
                                                 .withDurationSeconds(3600)
                                                 .withRoleSessionName("WithRoleARN"));
    } finally {
      tokenService.shutdown();
    }
    // The session credentials are fixed inside a static provider and are never refreshed. Once the
    // hour passes, only a new connect() obtains new ones.
    return new AWSStaticCredentialsProvider(new BasicSessionCredentials(assumeResult.getCredentials().getAccessKeyId(),
                                                                        assumeResult.getCredentials().getSecretAccessKey(),
                                                                        assumeResult.getCredentials().getSessionToken()));
  }

}
