/*
 * Builds a pair of AWS SDK clients, one synchronous and one asynchronous, from the "Connection"
 * and "Proxy" parameter groups, and wraps them in a connector connection. connect() first
 * assembles a ClientConfiguration with the proxy, TLS socket factory and timeouts. It then sets
 * the region on both builders, lets subclasses extend the configuration, checks the keys when the
 * default credentials chain is off, and asks the subclass for a credentials provider. Finally it
 * builds both clients and hands them to the connection constructor. Both builders are held as
 * fields and reconfigured on every connect, and initialise() readies the TLS context factory that
 * getClientConfiguration later asks for an SSL context.
 */
package org.mule.extension.aws.commons.internal.connection.provider;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.client.builder.AwsAsyncClientBuilder;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.metrics.AwsSdkMetrics;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.mule.connectors.commons.template.connection.ConnectorConnectionProvider;
import org.mule.extension.aws.commons.internal.connection.AWSConnection;
import org.mule.extension.aws.commons.internal.connection.provider.parameter.CommonParameters;
import org.mule.extension.aws.commons.internal.connection.provider.parameter.ProxyParameterGroup;
import org.mule.extension.aws.commons.internal.connection.provider.parameter.RegionEndpoint;
import org.mule.extension.aws.commons.internal.exception.AWSConnectionException;
import org.mule.runtime.api.connection.CachedConnectionProvider;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

/**
 * Abstract base class for connection providers
 * 
 * @param <AWS_CLIENT> Class representing the AwsSyncClient (ex: AmazonDynamo)
 * @param <AWS_ASYNC_CLIENT> Class representing the AwsAsyncClient (ex: AmazonAsyncDynamo)
 * @param <AWS_CLIENT_BUILDER> Class representing the AwsClientBuilder
 * @param <AWS_ASYNC_CLIENT_BUILDER> Class representing the AwsAsyncClientBuilder
 * @param <CONNECTION> Class represent the AWSConnection using AWS_CLIENT and AWS_ASYNC_CLIENT
 */
public abstract class AWSConnectionProvider<AWS_CLIENT, AWS_ASYNC_CLIENT, AWS_CLIENT_BUILDER extends AwsClientBuilder<AWS_CLIENT_BUILDER,AWS_CLIENT>, AWS_ASYNC_CLIENT_BUILDER extends AwsAsyncClientBuilder<AWS_ASYNC_CLIENT_BUILDER,AWS_ASYNC_CLIENT>, CONNECTION extends AWSConnection<AWS_CLIENT, AWS_ASYNC_CLIENT>>
    extends ConnectorConnectionProvider implements CachedConnectionProvider<CONNECTION>, Initialisable
{

  /**
   * Shared by every connect call: each call sets region, configuration and credentials on this
   * same instance before building, so any other setting a subclass puts on it persists into later
   * builds.
   */
  private final AWS_CLIENT_BUILDER clientBuilder;

  private final AWS_ASYNC_CLIENT_BUILDER asyncClientBuilder;

  /**
   * Turns the freshly built sync and async clients into the CONNECTION returned by connect.
   */
  private final BiFunction<AWS_CLIENT, AWS_ASYNC_CLIENT, CONNECTION> connectionConstructor;

  /**
   * Read by initialise, getClientConfiguration, configureRegionProperty and connect without a null
   * check, so it must be set before any of them runs.
   */
  @ParameterGroup(name = "Connection")
  @Placement(order = 1)
  private CommonParameters commonParameters;

  /**
   * May be null, in which case no proxy setting is applied and the SDK defaults stay in effect.
   */
  @ParameterGroup(name = "Proxy")
  @Placement(order = 2)
  private ProxyParameterGroup proxyParameterGroup;

  public AWSConnectionProvider(BiFunction<AWS_CLIENT, AWS_ASYNC_CLIENT, CONNECTION> connectionConstructor,
                               AWS_CLIENT_BUILDER clientBuilder,
                               AWS_ASYNC_CLIENT_BUILDER asyncClientBuilder)
  {
    this.connectionConstructor = connectionConstructor;
    this.clientBuilder = clientBuilder;
    this.asyncClientBuilder = asyncClientBuilder;
  }

  @Override
  public void initialise()
      throws InitialisationException
  {
    // A factory that is not Initialisable, or a null one, fails the instanceof test and is left
    // untouched.
    TlsContextFactory tlsContextFactory = commonParameters.getTlsContext();
    if (tlsContextFactory instanceof Initialisable) {
      ((Initialisable) tlsContextFactory).initialise();
    }
  }

  /**
   * Creates a new ClientConfiguration on every call; the subclass hook
   * appendClientConfigurationProperties is applied only inside connect, so other callers of this
   * method get the configuration without those additions.
   */
  protected ClientConfiguration getClientConfiguration()
      throws NoSuchAlgorithmException, KeyManagementException
  {
    ClientConfiguration clientConfiguration = new ClientConfiguration();
    if (proxyParameterGroup != null) {
      // Each proxy value is copied only when non-null, so an unset field keeps the SDK default
      // rather than being cleared.
      Optional.ofNullable(proxyParameterGroup.getProxyDomain()).ifPresent(clientConfiguration::setProxyDomain);
      Optional.ofNullable(proxyParameterGroup.getProxyUsername()).ifPresent(clientConfiguration::setProxyUsername);
      Optional.ofNullable(proxyParameterGroup.getProxyHost()).ifPresent(clientConfiguration::setProxyHost);
      Optional.ofNullable(proxyParameterGroup.getProxyPassword()).ifPresent(clientConfiguration::setProxyPassword);
      Optional.ofNullable(proxyParameterGroup.getProxyPort()).ifPresent(clientConfiguration::setProxyPort);
      Optional.ofNullable(proxyParameterGroup.getProxyWorkstation()).ifPresent(clientConfiguration::setProxyWorkstation);
    }

    // createSslContext is invoked each time a configuration is built, and the Apache HTTP client
    // is given a socket factory over that context.
    if (commonParameters.getTlsContext() != null) {
      clientConfiguration.getApacheHttpClientConfig()
          .setSslSocketFactory(new SSLConnectionSocketFactory(commonParameters.getTlsContext().createSslContext()));

    }
    // Timeouts are set unconditionally, whether or not a TLS context or proxy is configured.
    clientConfiguration.setSocketTimeout(commonParameters.getSocketTimeout());
    clientConfiguration.setConnectionTimeout(commonParameters.getConnectionTimeout());
    return clientConfiguration;
  }

  @Override
  public CONNECTION connect()
      throws ConnectionException
  {
    try {
      // This single configuration object is given to both builders, so both clients share the same
      // proxy, TLS and timeout settings.
      ClientConfiguration clientConfiguration = getClientConfiguration();

      configureRegionProperty(clientBuilder, asyncClientBuilder);

      // The hook runs before the configuration is handed to the builders, so anything it changes
      // reaches both clients.
      appendClientConfigurationProperties(clientConfiguration);

      clientBuilder.withClientConfiguration(clientConfiguration);
      asyncClientBuilder.withClientConfiguration(clientConfiguration);

      // With the default chain off, both keys must be non-null and not exactly "". For example, an
      // access key with a secret key of "" leaves the second Optional empty and raises "Access Key
      // or Secret Key is blank". A key made only of spaces passes, because only the empty string
      // is filtered.
      if (!commonParameters.isTryDefaultAWSCredentialsProviderChain()) {
        if (!Optional.ofNullable(commonParameters.getAccessKey()).filter(Predicate.isEqual("").negate()).isPresent()
            || !Optional.ofNullable(commonParameters.getSecretKey()).filter(Predicate.isEqual("").negate()).isPresent()) {
          throw new AWSConnectionException("Access Key or Secret Key is blank");

        }
      }

      // The provider is requested once per builder; both subclasses shown build a new provider on
      // each call, so the two clients do not share one.
      clientBuilder.withCredentials(getAWSCredentialsProvider(commonParameters));
      asyncClientBuilder.withCredentials(getAWSCredentialsProvider(commonParameters));

      // Runs after region, configuration and credentials are set, so a subclass can override any
      // of them on either builder.
      appendBuilderProperties(clientBuilder, asyncClientBuilder);
      AwsSdkMetrics.unregisterMetricAdminMBean();
      // The synchronous client is built before the asynchronous one, and both come from the
      // builders as configured by this call.
      CONNECTION connection = connectionConstructor.apply(clientBuilder.build(), asyncClientBuilder.build());

      onConnect(connection);

      return connection;
    } catch (AWSConnectionException | NoSuchAlgorithmException | KeyManagementException e) {
      throw new ConnectionException(e.getMessage(), e);
    }
  }

  /**
   * Hook invoked after a new connection has been created
   *
   * @param connection the newly created connection
   */
  protected void onConnect(CONNECTION connection) {

  }


  /**
   * Hook to append any specific properties
   *
   * @param builder the synchronous client builder
   * @param asyncBuilder the asynchronous client builder
   */
  protected void appendBuilderProperties(AWS_CLIENT_BUILDER builder, AWS_ASYNC_CLIENT_BUILDER asyncBuilder) {}

  /**
   * The region parameter goes through RegionEndpoint.valueOf, and the result's toString is set on
   * both builders, so the two clients always target the same region.
   */
  protected void configureRegionProperty(AWS_CLIENT_BUILDER builder, AWS_ASYNC_CLIENT_BUILDER asyncBuilder) {
    String region = RegionEndpoint.valueOf(commonParameters.getRegion()).toString();
    builder.setRegion(region);
    asyncBuilder.setRegion(region);
  }

  /**
   * Retrieves the actual implementations of {@link AWSCredentialsProvider} which is to be used by this connection
   */
  protected abstract AWSCredentialsProvider getAWSCredentialsProvider(CommonParameters commonParameters)
      throws ConnectionException;

  /**
   * Hook to append any specific properties for {@code ClientConfiguration}
   *
   * @param configuration the {@link ClientConfiguration}
   */
  protected void appendClientConfigurationProperties(ClientConfiguration configuration) {}

  /**
   * Both this and validate delegate unchanged to ConnectorConnectionProvider.
   */
  @Override
  public void disconnect(CONNECTION connection) {
    super.disconnect(connection);
  }

  @Override
  public ConnectionValidationResult validate(CONNECTION connection) {
    return super.validate(connection);
  }

  public CommonParameters getCommonParameters() {
    return commonParameters;
  }

  /**
   * connect reads the parameter fields afresh each time, so a replacement takes effect on the next
   * connection.
   */
  public void setCommonParameters(CommonParameters commonParameters) {
    this.commonParameters = commonParameters;
  }

  public void setProxyParameterGroup(ProxyParameterGroup proxyParameterGroup) {
    this.proxyParameterGroup = proxyParameterGroup;
  }
}
