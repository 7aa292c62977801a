package org.mule.extension.aws.commons.internal.connection.provider;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.STSAssumeRoleSessionCredentialsProvider;
import com.amazonaws.client.builder.AwsAsyncClientBuilder;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClient;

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

    // Each returned provider makes an STS request for a session that lasts one hour (3600 seconds),
    // always with the session name "WithRoleARN", on its client's first request, and makes it again
    // before the session expires. connect() calls this twice, so one connection holds two sessions.
    return new STSAssumeRoleSessionCredentialsProvider.Builder(this.roleARN, "WithRoleARN")
                                                          .withStsClient(tokenService)
                                                          .withRoleSessionDurationSeconds(3600)
                                                          .build();
  }

}
