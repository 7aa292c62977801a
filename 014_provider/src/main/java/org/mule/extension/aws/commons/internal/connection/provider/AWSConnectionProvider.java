/*
 * Builds a pair of AWS SDK clients, one synchronous and one asynchronous, from the connection and
 * proxy parameter groups. It wraps them in a connection object through the supplied constructor
 * function. connect() fills one ClientConfiguration, applies it with the region and credentials to
 * both builders held in fields, then builds both clients. Subclasses supply the credentials
 * provider and can adjust the configuration, the builders and the new connection through hooks
 * called in a fixed order. disconnect() and validate() delegate to the connection.
 */
package org.mule.extension.aws.commons.internal.connection.provider;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.client.builder.AwsAsyncClientBuilder;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.metrics.AwsSdkMetrics;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import org.mule.extension.aws.commons.internal.connection.AWSConnection;
import org.mule.extension.aws.commons.internal.connection.provider.parameter.CommonParameters;
import org.mule.extension.aws.commons.internal.connection.provider.parameter.ProxyParameterGroup;
import org.mule.extension.aws.commons.internal.connection.provider.parameter.RegionEndpoint;
import org.mule.extension.aws.commons.internal.exception.AWSConnectionException;
import org.mule.runtime.api.connection.CachedConnectionProvider;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

/**
 * Allows defining a {@link AWSConnection}.
 */
public abstract class AWSConnectionProvider<
AWS_CLIENT,
AWS_ASYNC_CLIENT,
AWS_CLIENT_BUILDER extends AwsClientBuilder<AWS_CLIENT_BUILDER, AWS_CLIENT>,
AWS_ASYNC_CLIENT_BUILDER extends AwsAsyncClientBuilder<AWS_ASYNC_CLIENT_BUILDER, AWS_ASYNC_CLIENT>,
CONNECTION extends AWSConnection<AWS_CLIENT, AWS_ASYNC_CLIENT>> implements CachedConnectionProvider<CONNECTION> {

  /**
   * The same builder instances are reconfigured and built again on every connect() call, so state
   * set on them persists between calls.
   */
  private final AWS_CLIENT_BUILDER clientBuilder;
  private final AWS_ASYNC_CLIENT_BUILDER asyncClientBuilder;
  private final BiFunction<AWS_CLIENT, AWS_ASYNC_CLIENT, CONNECTION> connectionConstructor;

  /**
   * Common connection parameters.
   */
  @ParameterGroup(name = "Connection")
  @Placement(order = 1)
  private CommonParameters commonParameters;

  /**
   * Proxy configuration parameters.
   */
  @ParameterGroup(name = "Proxy")
  @Placement(order = 2)
  private ProxyParameterGroup proxyParameterGroup;

  public AWSConnectionProvider(BiFunction<AWS_CLIENT, AWS_ASYNC_CLIENT, CONNECTION> connectionConstructor, AWS_CLIENT_BUILDER clientBuilder, AWS_ASYNC_CLIENT_BUILDER asyncClientBuilder) {
    this.connectionConstructor = connectionConstructor;
    this.clientBuilder = clientBuilder;
    this.asyncClientBuilder = asyncClientBuilder;
  }

  @Override
  public CONNECTION connect() throws ConnectionException {
    try {
      ClientConfiguration clientConfiguration = new ClientConfiguration();
      // Proxy parameters are optional: a null group or a null value leaves the SDK default in the
      // ClientConfiguration, whereas commonParameters must be non-null here.
      if (proxyParameterGroup != null) {
        Optional.ofNullable(proxyParameterGroup.getProxyDomain()).ifPresent(clientConfiguration::setProxyDomain);
        Optional.ofNullable(proxyParameterGroup.getProxyUsername()).ifPresent(clientConfiguration::setProxyUsername);
        Optional.ofNullable(proxyParameterGroup.getProxyHost()).ifPresent(clientConfiguration::setProxyHost);
        Optional.ofNullable(proxyParameterGroup.getProxyPassword()).ifPresent(clientConfiguration::setProxyPassword);
        Optional.ofNullable(proxyParameterGroup.getProxyPort()).ifPresent(clientConfiguration::setProxyPort);
        Optional.ofNullable(proxyParameterGroup.getProxyWorkstation()).ifPresent(clientConfiguration::setProxyWorkstation);
      }
      clientConfiguration.setSocketTimeout(commonParameters.getSocketTimeout());
      clientConfiguration.setConnectionTimeout(commonParameters.getConnectionTimeout());
      String region = RegionEndpoint.valueOf(commonParameters.getRegion()).toString();
      clientBuilder.setRegion(region);
      asyncClientBuilder.setRegion(region);
      // The hook runs after the timeouts and proxy settings are applied but before the
      // configuration is attached to the builders, so subclasses can add to or override those
      // values.
      appendClientConfigurationProperties(clientConfiguration);
      clientBuilder.withClientConfiguration(clientConfiguration);
      asyncClientBuilder.withClientConfiguration(clientConfiguration);

      // Unless the default credentials chain is requested, both keys must be non-null and not
      // empty; for example, accessKey "AK" with secretKey "" fails, while a key of only spaces
      // passes this check.
      if (!commonParameters.isTryDefaultAWSCredentialsProviderChain()
          && (!(Optional.ofNullable(commonParameters.getAccessKey()).filter(Predicate.isEqual("").negate()).isPresent()
          && Optional.ofNullable(commonParameters.getSecretKey()).filter(Predicate.isEqual("").negate()).isPresent()))) {
        throw new AWSConnectionException("Access Key or Secret Key is blank");
      }
      // The provider factory is called once per builder, so the two clients get separate
      // credential provider instances.
      clientBuilder.withCredentials(getAWSCredentialsProvider(this.commonParameters));
      asyncClientBuilder.withCredentials(getAWSCredentialsProvider(this.commonParameters));
      // Called after credentials are set and just before building, so changes made here win over
      // everything configured above.
      appendBuilderProperties(clientBuilder, asyncClientBuilder);
      AwsSdkMetrics.unregisterMetricAdminMBean();
      final CONNECTION connection = connectionConstructor.apply(clientBuilder.build(), asyncClientBuilder.build());
      onConnect(connection);
      return connection;
    } catch (AWSConnectionException e) {
      throw new ConnectionException(e.getMessage(), e);
    }
  }

  /**
   * Runs on the connection after it is constructed and before connect() returns it; the default
   * does nothing.
   */
  protected void onConnect(CONNECTION connection) {
  }

  protected void appendBuilderProperties(AWS_CLIENT_BUILDER clientBuilder, AWS_ASYNC_CLIENT_BUILDER asyncClientBuilder) {

  }

  protected abstract AWSCredentialsProvider getAWSCredentialsProvider(CommonParameters commonParameters);

  protected void appendClientConfigurationProperties(ClientConfiguration configuration) {

  }

  @Override
  public void disconnect(CONNECTION connection) {
    connection.disconnect();
  }

  @Override
  public ConnectionValidationResult validate(CONNECTION connection) {
    try {
      connection.validate();
      return ConnectionValidationResult.success();
    } catch (AWSConnectionException e) {
      // A failed check with a null message still yields a readable failure text through the
      // fallback.
      return ConnectionValidationResult.failure(Optional.ofNullable(e.getMessage()).orElse("An unknown error has occurred."), e);
    }
  }

  public void setCommonParameters(CommonParameters commonParameters) {
    this.commonParameters = commonParameters;
  }

  public void setProxyParameterGroup(ProxyParameterGroup proxyParameterGroup) {
    this.proxyParameterGroup = proxyParameterGroup;
  }
}
