/*
 * Supplies credentials obtained by assuming an IAM role through AWS STS. Base credentials come
 * either from the default provider chain or from the static access and secret keys. They
 * authenticate a dedicated STS client built with the same proxy, TLS and timeout configuration as
 * the service clients. The returned provider then gets session credentials for roleARN through
 * that client, and the base connect calls this method once per builder.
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
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

public class AssumeRoleConnectionProvider<AWS_CLIENT, AWS_ASYNC_CLIENT, AWS_CLIENT_BUILDER extends AwsClientBuilder<AWS_CLIENT_BUILDER,AWS_CLIENT>, AWS_ASYNC_CLIENT_BUILDER extends AwsAsyncClientBuilder<AWS_ASYNC_CLIENT_BUILDER,AWS_ASYNC_CLIENT>, CONNECTION extends AWSConnection<AWS_CLIENT, AWS_ASYNC_CLIENT>>
    extends AWSConnectionProvider<AWS_CLIENT, AWS_ASYNC_CLIENT, AWS_CLIENT_BUILDER, AWS_ASYNC_CLIENT_BUILDER, CONNECTION>
{

  /**
   * The role to assume; it is passed to the STS session provider without any check here.
   */
  @Parameter
  @DisplayName("Role ARN")
  @Placement(order = 1)
  @Summary("The Role ARN unique identifies role to assume in order to gain cross account access.")
  private String roleARN;

  public AssumeRoleConnectionProvider(BiFunction<AWS_CLIENT, AWS_ASYNC_CLIENT, CONNECTION> connectionConstructor,
                                      AWS_CLIENT_BUILDER clientBuilder,
                                      AWS_ASYNC_CLIENT_BUILDER asyncClientBuilder)
  {
    super(connectionConstructor, clientBuilder, asyncClientBuilder);
  }

  @Override
  protected AWSCredentialsProvider getAWSCredentialsProvider(CommonParameters commonParameters)
      throws ConnectionException
  {
    // The default chain comes from the shared getInstance singleton. Otherwise the static keys are
    // used, which connect has already checked for null or "" before this runs.
    AWSCredentialsProvider defaultProvider = commonParameters.isTryDefaultAWSCredentialsProviderChain()
        ? DefaultAWSCredentialsProviderChain.getInstance()
        : new AWSStaticCredentialsProvider(new BasicAWSCredentials(commonParameters.getAccessKey(),
                                                                   commonParameters.getSecretKey()));

    try {
      // Every session uses the fixed session name "WithRoleARN". Each call builds a new STS client
      // whose region is the raw region parameter, not the RegionEndpoint conversion used for the
      // service builders. Its configuration comes from getClientConfiguration, so
      // appendClientConfigurationProperties additions do not apply to STS calls.
      return new STSAssumeRoleSessionCredentialsProvider.Builder(roleARN,
                                                                 "WithRoleARN")
                                                                     .withStsClient(AWSSecurityTokenServiceClientBuilder
                                                                         .standard()
                                                                         .withClientConfiguration(getClientConfiguration())
                                                                         .withRegion(commonParameters.getRegion())
                                                                         .withCredentials(defaultProvider)
                                                                         .build())
                                                                     .build();
    } catch (NoSuchAlgorithmException | KeyManagementException e) {
      // Failures from building the SSL context for the STS client surface as a ConnectionException
      // with the original message and cause.
      throw new ConnectionException(e.getMessage(), e);
    }

  }

}
