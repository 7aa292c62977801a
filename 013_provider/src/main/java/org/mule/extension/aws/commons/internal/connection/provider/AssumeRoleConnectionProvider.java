/*
 * Builds AWS connections whose credentials come from assuming an IAM role through STS, not from
 * the configured keys directly. The base provider asks getAWSCredentialsProvider for credentials
 * during connection setup. This override first picks base credentials, either the default provider
 * chain or the static access and secret key. It then uses them to authenticate an STS client that
 * assumes roleARN. That STS client reuses the base provider's client configuration and the
 * configured region.
 */
package org.mule.extension.aws.commons.internal.connection.provider;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.auth.STSAssumeRoleSessionCredentialsProvider;
import com.amazonaws.client.builder.AwsAsyncClientBuilder;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.securitytoken.AWSSecurityTokenService;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClientBuilder;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.function.BiFunction;

import org.mule.extension.aws.commons.internal.connection.AWSConnection;
import org.mule.extension.aws.commons.internal.connection.provider.parameter.CommonParameters;
import org.mule.extension.aws.commons.internal.connection.provider.parameter.RegionEndpoint;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

public class AssumeRoleConnectionProvider<AWS_CLIENT, AWS_ASYNC_CLIENT, AWS_CLIENT_BUILDER extends AwsClientBuilder<AWS_CLIENT_BUILDER, AWS_CLIENT>,
    AWS_ASYNC_CLIENT_BUILDER extends AwsAsyncClientBuilder<AWS_ASYNC_CLIENT_BUILDER, AWS_ASYNC_CLIENT>,
    CONNECTION extends AWSConnection<AWS_CLIENT, AWS_ASYNC_CLIENT>>
    extends AWSConnectionProvider<AWS_CLIENT, AWS_ASYNC_CLIENT, AWS_CLIENT_BUILDER, AWS_ASYNC_CLIENT_BUILDER, CONNECTION> {

  @Parameter
  @DisplayName("Role ARN")
  @Placement(order = 1)
  @Summary("The Role ARN unique identifies role to assume in order to gain cross account access.")
  private String roleARN;

  public AssumeRoleConnectionProvider (BiFunction<AWS_CLIENT, AWS_ASYNC_CLIENT, CONNECTION> connectionConstructor, AWS_CLIENT_BUILDER clientBuilder, AWS_ASYNC_CLIENT_BUILDER asyncClientBuilder) {
    super(connectionConstructor, clientBuilder, asyncClientBuilder);
  }

  @Override
  protected AWSCredentialsProvider getAWSCredentialsProvider(CommonParameters commonParameters) throws ConnectionException {
    // The base credentials only authenticate the AssumeRole call; when the default-chain flag is
    // set, the access and secret keys are ignored.
    AWSCredentialsProvider credentialsProvider = commonParameters.isTryDefaultAWSCredentialsProviderChain() ? DefaultAWSCredentialsProviderChain.getInstance() : new AWSStaticCredentialsProvider(new BasicAWSCredentials(commonParameters.getAccessKey(), commonParameters.getSecretKey()));
    try {
      // Each call builds a new STS client, and every session uses the fixed session name
      // WithRoleARN; the returned provider hands out the assumed role's temporary credentials.
      return new STSAssumeRoleSessionCredentialsProvider.Builder(roleARN, "WithRoleARN").withStsClient(AWSSecurityTokenServiceClientBuilder
          .standard()
          .withClientConfiguration(getClientConfiguration())
          .withRegion(RegionEndpoint.valueOf(commonParameters.getRegion()).toString())
          .withCredentials(credentialsProvider)
          .build())
          .build();
    } catch (NoSuchAlgorithmException | KeyManagementException e) {
      // Failures from building the client configuration are rethrown as ConnectionException with
      // the same message and the original exception as cause.
      throw new ConnectionException(e.getMessage(), e);
    }
  }
}
