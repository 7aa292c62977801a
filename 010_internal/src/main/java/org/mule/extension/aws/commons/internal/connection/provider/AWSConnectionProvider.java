/*
 * Builds a cached connection by configuring one AWS SDK client builder from the connection and
 * proxy parameter groups, then wrapping the built client with a caller-supplied constructor
 * function. connect fills a ClientConfiguration, checks the keys, asks the subclass for a
 * credentials provider, builds the client and calls onConnect. Disconnect and validation delegate
 * to the connection. Subclasses must supply getAWSCredentialsProvider; the other hooks default to
 * doing nothing.
 */
package org.mule.extension.aws.commons.internal.connection.provider;

import static java.util.Optional.ofNullable;
import static java.util.function.Predicate.isEqual;
import static org.mule.runtime.api.connection.ConnectionValidationResult.failure;
import static org.mule.runtime.api.connection.ConnectionValidationResult.success;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.metrics.AwsSdkMetrics;

import java.util.function.Function;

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

public abstract class AWSConnectionProvider<AWS_CLIENT, AWS_CLIENT_BUILDER extends AwsClientBuilder<AWS_CLIENT_BUILDER, AWS_CLIENT>, CONNECTION extends AWSConnection<AWS_CLIENT, ?>>
    implements CachedConnectionProvider<CONNECTION> {

  /**
   * Shared by every connect call and changed in place, so anything an earlier call or hook set on
   * it stays unless overwritten.
   */
  private final AWS_CLIENT_BUILDER clientBuilder;
  private final Function<AWS_CLIENT, CONNECTION> connectionConstructor;

  @ParameterGroup(name = "Connection")
  @Placement(order = 1)
  private CommonParameters commonParameters;

  @ParameterGroup(name = "Proxy")
  @Placement(order = 2)
  private ProxyParameterGroup proxyParameterGroup;

  public AWSConnectionProvider(Function<AWS_CLIENT, CONNECTION> connectionConstructor, AWS_CLIENT_BUILDER clientBuilder) {
    this.connectionConstructor = connectionConstructor;
    this.clientBuilder = clientBuilder;
  }

  @Override
  public CONNECTION connect() throws ConnectionException {
    try {
      // Made fresh per call, so proxy and timeout values never carry over between connections,
      // unlike the builder.
      ClientConfiguration clientConfiguration = new ClientConfiguration();
      // The proxy group is optional; each proxy field is copied only when non-null, leaving the
      // SDK default otherwise.
      if (proxyParameterGroup != null) {
        ofNullable(proxyParameterGroup.getProxyDomain()).ifPresent(clientConfiguration::setProxyDomain);
        ofNullable(proxyParameterGroup.getProxyUsername()).ifPresent(clientConfiguration::setProxyUsername);
        ofNullable(proxyParameterGroup.getProxyHost()).ifPresent(clientConfiguration::setProxyHost);
        ofNullable(proxyParameterGroup.getProxyPassword()).ifPresent(clientConfiguration::setProxyPassword);
        ofNullable(proxyParameterGroup.getProxyPort()).ifPresent(clientConfiguration::setProxyPort);
        ofNullable(proxyParameterGroup.getProxyWorkstation()).ifPresent(clientConfiguration::setProxyWorkstation);
      }
      clientConfiguration.setSocketTimeout(commonParameters.getSocketTimeout());
      clientConfiguration.setConnectionTimeout(commonParameters.getConnectionTimeout());

      // The region is looked up by constant name, the same names RegionValuesProvider uses as
      // value ids, and the builder gets that constant's toString form.
      clientBuilder.setRegion(RegionEndpoint.valueOf(commonParameters.getRegion()).toString());
      // Runs after proxy, timeouts and region are set but before the configuration is attached, so
      // a subclass can override any of them.
      this.appendClientConfigurationProperties(clientConfiguration);
      clientBuilder.withClientConfiguration(clientConfiguration);

      // Without the default chain both keys must be non-null and non-empty: an access key of ""
      // fails the filter, is absent and throws, while a single space passes.
      if (!commonParameters.isTryDefaultAWSCredentialsProviderChain()
          && (!ofNullable(commonParameters.getAccessKey()).filter(isEqual("").negate()).isPresent()
              || !ofNullable(commonParameters.getSecretKey()).filter(isEqual("").negate()).isPresent())) {
        throw new AWSConnectionException("Access Key or Secret Key is blank");
      }
      clientBuilder.withCredentials(getAWSCredentialsProvider(commonParameters));

      // Runs after region, configuration and credentials are set, so a subclass can replace any of
      // them before build.
      appendBuilderProperties(clientBuilder);

      // Unregisters the SDK's metric admin MBean before each client is built.
      AwsSdkMetrics.unregisterMetricAdminMBean();

      CONNECTION connection = connectionConstructor.apply(clientBuilder.build());
      this.onConnect(connection);
      return connection;
    } catch (AWSConnectionException e) {
      throw new ConnectionException(e.getMessage(), e);
    }
  }

  /**
   * Supposed to be implemented by actual {@link CachedConnectionProvider}. Default when is nothing to do on connect.
   *
   * @param connection
   */
  protected void onConnect(CONNECTION connection) {
    // default to do nothing
  }

  /**
   * Supposed to be implemented by actual {@link CachedConnectionProvider}.
   *
   * @param clientBuilder
   */
  protected void appendBuilderProperties(AWS_CLIENT_BUILDER clientBuilder) {
    // default do nothing
  }

  /**
   * Supposed to be implemented by actual {@link CachedConnectionProvider}.
   *
   * @param commonParameters is the parameter group for the common auth and auth properties.
   * @return the specific {@link AWSCredentialsProvider}.
   */
  protected abstract AWSCredentialsProvider getAWSCredentialsProvider(CommonParameters commonParameters);


  /**
   * AWSConnection.disconnect shuts down both its sync and async clients.
   */
  @Override
  public void disconnect(CONNECTION connection) {
    connection.disconnect();
  }

  @Override
  public ConnectionValidationResult validate(CONNECTION connection) {
    try {
      connection.validate();
      return success();
    } catch (AWSConnectionException e) {
      // AWSConnection.validate itself does nothing, so failure comes only from a connection
      // subclass that throws; a null message gets a fixed text.
      return failure(ofNullable(e.getMessage()).orElse("An unknown error has occurred."), e);
    }
  }

  /**
   * Supposed to be implemented by actual {@link CachedConnectionProvider}.
   *
   * @param clientConfiguration to customize.
   */
  protected void appendClientConfigurationProperties(ClientConfiguration clientConfiguration) {
    // default do nothing
  }

  /**
   * Must be set before connect, which reads timeouts, region and keys from it.
   */
  public void setCommonParameters(CommonParameters commonParameters) {
    this.commonParameters = commonParameters;
  }

  public void setProxyParameterGroup(ProxyParameterGroup proxyParameterGroup) {
    this.proxyParameterGroup = proxyParameterGroup;
  }
}
