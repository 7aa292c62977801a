package org.mule.extension.aws.commons.internal.connection.provider;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClient;
import com.amazonaws.services.securitytoken.model.AssumeRoleRequest;
import com.amazonaws.services.securitytoken.model.AssumeRoleResult;

import java.util.function.Function;

import org.mule.extension.aws.commons.internal.connection.AWSConnection;
import org.mule.extension.aws.commons.internal.connection.provider.parameter.CommonParameters;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

/**
 * Calls STS with the common-parameter credentials to assume roleARN, and connects with the
 * temporary session credentials it returns.
 */
public class AssumeRoleConnectionProvider<AWS_CLIENT, AWS_CLIENT_BUILDER extends AwsClientBuilder<AWS_CLIENT_BUILDER, AWS_CLIENT>, CONNECTION extends AWSConnection<AWS_CLIENT>>
    extends AWSConnectionProvider<AWS_CLIENT, AWS_CLIENT_BUILDER, CONNECTION> {

  @Parameter
  @DisplayName("Role ARN")
  @Placement(order = 1)
  private String roleARN;

  public AssumeRoleConnectionProvider(Function<AWS_CLIENT, CONNECTION> connectionConstructor,
                                      AWS_CLIENT_BUILDER clientBuilder) {
    super(connectionConstructor, clientBuilder);
  }

  @Override
  protected AWSCredentialsProvider getAWSCredentialsProvider(CommonParameters commonParameters) {
    // With the default chain on, the STS client resolves its own credentials. Otherwise it uses
    // the static keys, which connect() has already checked are not blank.
    AWSSecurityTokenServiceClient stsClient = commonParameters.isTryDefaultAWSCredentialsProviderChain()
        ? new AWSSecurityTokenServiceClient()
        : new AWSSecurityTokenServiceClient(new BasicAWSCredentials(commonParameters.getAccessKey(),
                                                                    commonParameters.getSecretKey()));

    // The role is assumed once per connect() with a 3600-second session. STS errors are not
    // AWSConnectionException, so connect() does not wrap them.
    AssumeRoleResult assumeResult;
    try {
      assumeResult =
          stsClient.assumeRole(new AssumeRoleRequest().withRoleArn(roleARN).withDurationSeconds(3600)
              .withRoleSessionName("WithRoleARN"));
    } finally {
      stsClient.shutdown();
    }

    // AWSStaticCredentialsProvider never refreshes, so these session credentials stay fixed for
    // the life of the client.
    return new AWSStaticCredentialsProvider(new BasicSessionCredentials(assumeResult.getCredentials().getAccessKeyId(),
                                                                        assumeResult.getCredentials()
                                                                            .getSecretAccessKey(),
                                                                        assumeResult.getCredentials()
                                                                            .getSessionToken()));
  }
}
