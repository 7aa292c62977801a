package org.mule.extension.aws.commons.internal.connection.provider;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.STSAssumeRoleSessionCredentialsProvider;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClient;

import java.util.function.Function;

import org.mule.extension.aws.commons.internal.connection.AWSConnection;
import org.mule.extension.aws.commons.internal.connection.provider.parameter.CommonParameters;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

/**
 * Calls STS with the common-parameter credentials to assume roleARN, and connects with the
 * temporary session credentials it returns, renewed before they expire.
 */
public class AssumeRoleConnectionProvider<AWS_CLIENT, AWS_CLIENT_BUILDER extends AwsClientBuilder<AWS_CLIENT_BUILDER, AWS_CLIENT>, CONNECTION extends AWSConnection<AWS_CLIENT, ?>>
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

    // The role is assumed with a 3600-second session on the client's first request, and assumed
    // again before the session expires, so the STS client stays open for the life of the client.
    // STS errors are not AWSConnectionException and surface on the client's requests.
    return new STSAssumeRoleSessionCredentialsProvider.Builder(roleARN, "WithRoleARN").withStsClient(stsClient)
        .withRoleSessionDurationSeconds(3600).build();
  }
}
