/*
 * Supplies credentials for AWS connections from the configured access and secret keys, optionally
 * paired with an STS session token, or from the default provider chain. The base provider calls
 * getAWSCredentialsProvider during connection setup, and connect passes straight through to it.
 */
package org.mule.extension.aws.commons.internal.connection.provider;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.client.builder.AwsAsyncClientBuilder;
import com.amazonaws.client.builder.AwsClientBuilder;

import java.util.function.BiFunction;

import org.apache.commons.lang3.StringUtils;
import org.mule.extension.aws.commons.internal.connection.AWSConnection;
import org.mule.extension.aws.commons.internal.connection.provider.parameter.CommonParameters;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

public class BasicConnectionProvider<AWS_CLIENT, AWS_ASYNC_CLIENT, AWS_CLIENT_BUILDER extends AwsClientBuilder<AWS_CLIENT_BUILDER, AWS_CLIENT>,
    AWS_ASYNC_CLIENT_BUILDER extends AwsAsyncClientBuilder<AWS_ASYNC_CLIENT_BUILDER, AWS_ASYNC_CLIENT>,
    CONNECTION extends AWSConnection<AWS_CLIENT, AWS_ASYNC_CLIENT>>
    extends AWSConnectionProvider<AWS_CLIENT, AWS_ASYNC_CLIENT, AWS_CLIENT_BUILDER, AWS_ASYNC_CLIENT_BUILDER, CONNECTION> {

  /**
   * Optional; when null, empty or whitespace-only, plain key credentials are used instead of
   * session credentials.
   */
  @Parameter
  @DisplayName("Session Token")
  @Placement(order = 6)
  @Optional
  @Summary("The session token provided by Amazon STS.")
  private String sessionToken;

  public BasicConnectionProvider(BiFunction<AWS_CLIENT, AWS_ASYNC_CLIENT, CONNECTION> connectionConstructor, AWS_CLIENT_BUILDER clientBuilder, AWS_ASYNC_CLIENT_BUILDER asyncClientBuilder) {
    super(connectionConstructor, clientBuilder, asyncClientBuilder);
  }

  @Override
  protected AWSCredentialsProvider getAWSCredentialsProvider(CommonParameters commonParameters) {
    // The default-chain flag wins over everything: access key, secret key and session token are
    // all ignored, and a new chain instance is created on each call.
    if (commonParameters.isTryDefaultAWSCredentialsProviderChain()) {
      return new DefaultAWSCredentialsProviderChain();
    }

    // StringUtils.isBlank treats null, empty and whitespace-only tokens alike, so any of them
    // yields a plain key pair.
    if (StringUtils.isBlank(sessionToken)) {
      return new AWSStaticCredentialsProvider(new BasicAWSCredentials(commonParameters.getAccessKey(), commonParameters.getSecretKey()));
    }

    // Session credentials send the access key and secret key together with the token on each
    // request.
    return new AWSStaticCredentialsProvider(new BasicSessionCredentials(commonParameters.getAccessKey(), commonParameters.getSecretKey(), sessionToken));
  }

  /**
   * Adds no behaviour of its own; it only delegates to the base connect.
   */
  @Override
  public CONNECTION connect() throws ConnectionException {
    return super.connect();
  }
}
