/*
 * Builds a paired synchronous and asynchronous AWS SDK client from the user's connection and proxy
 * parameters, and wraps them in a connection object that the subclass supplies. connect() fills
 * one ClientConfiguration with proxy and timeout settings and lets hook methods add region and
 * extra properties. It then checks the keys and applies the same configuration and credentials to
 * both builders before building the two clients. Subclasses must supply the credentials provider
 * and may override the hooks for region, client configuration, builder properties and post-connect
 * work. The same two builder instances are reconfigured on every connect() call rather than
 * created fresh.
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

import org.mule.connectors.commons.template.connection.ConnectorConnectionProvider;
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
 * Generic over the sync and async client types, their matching SDK builders, and the connection
 * type built from one client of each kind.
 */
public abstract class AWSConnectionProvider<AWS_CLIENT, AWS_ASYNC_CLIENT, AWS_CLIENT_BUILDER extends AwsClientBuilder<AWS_CLIENT_BUILDER,
		AWS_CLIENT>, AWS_ASYNC_CLIENT_BUILDER extends AwsAsyncClientBuilder<AWS_ASYNC_CLIENT_BUILDER, AWS_ASYNC_CLIENT>,
        CONNECTION extends AWSConnection<AWS_CLIENT, AWS_ASYNC_CLIENT>> extends ConnectorConnectionProvider implements
        CachedConnectionProvider<CONNECTION> {

    private final AWS_CLIENT_BUILDER clientBuilder;
    private final AWS_ASYNC_CLIENT_BUILDER asyncClientBuilder;
    /**
     * Combines the freshly built sync and async clients into the object that connect() returns.
     */
    private final BiFunction<AWS_CLIENT, AWS_ASYNC_CLIENT, CONNECTION> connectionConstructor;

    /**
     * Read without a null check for timeouts, region and keys, so it must be set before connect()
     * runs.
     */
    @ParameterGroup(name = "Connection")
    @Placement(order = 1)
    private CommonParameters commonParameters;

    /**
     * May be null, in which case connect() leaves every proxy setting at the ClientConfiguration
     * defaults.
     */
    @ParameterGroup(name = "Proxy")
    @Placement(order = 2)
    private ProxyParameterGroup proxyParameterGroup;

    public AWSConnectionProvider(BiFunction<AWS_CLIENT, AWS_ASYNC_CLIENT, CONNECTION> connectionConstructor,
			AWS_CLIENT_BUILDER clientBuilder, AWS_ASYNC_CLIENT_BUILDER asyncClientBuilder) {
        this.connectionConstructor = connectionConstructor;
        this.clientBuilder = clientBuilder;
		this.asyncClientBuilder = asyncClientBuilder;
    }

    @Override
    public CONNECTION connect() throws ConnectionException {
        try {

            ClientConfiguration clientConfiguration = new ClientConfiguration();
            // Each proxy value is copied only when non-null, so fields the user left unset keep
            // the SDK defaults.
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

            // The region hook and the configuration hook both run before the configuration is
            // handed to the builders, so anything a subclass adds is included.
            configureRegionProperty(clientBuilder, asyncClientBuilder);
            appendClientConfigurationProperties(clientConfiguration);
            // Both builders receive the same ClientConfiguration instance, so the sync and async
            // clients share the proxy and timeout settings.
            clientBuilder.withClientConfiguration(clientConfiguration);
			asyncClientBuilder.withClientConfiguration(clientConfiguration);

            // Explicit keys are required unless the default credentials provider chain is used
            if (!commonParameters.isTryDefaultAWSCredentialsProviderChain() && (!Optional
                    .ofNullable(commonParameters.getAccessKey()).filter(Predicate.isEqual("").negate()).isPresent() || !Optional
                            .ofNullable(commonParameters.getSecretKey()).filter(Predicate.isEqual("").negate()).isPresent())) {
                // Example: with the default chain off, accessKey "AK" and secretKey "" reach here,
                // as does a null key. A key of " " passes, because only the exact empty string is
                // rejected.
                throw new AWSConnectionException("Access Key or Secret Key is blank");
            }
            // The provider is requested once per builder, so the sync and async builders are not
            // handed one shared instance.
            clientBuilder.withCredentials(getAWSCredentialsProvider(commonParameters));
			asyncClientBuilder.withCredentials(getAWSCredentialsProvider(commonParameters));
            // Runs last among the setup steps, so an override can replace the region,
            // configuration or credentials set above before the clients are built.
            appendBuilderProperties(clientBuilder, asyncClientBuilder);

			AwsSdkMetrics.unregisterMetricAdminMBean();
			// Both clients are built from whatever state the builders hold at this point.
			CONNECTION connection = this.connectionConstructor.apply(clientBuilder.build(), asyncClientBuilder.build());

            // Runs after the connection exists and before it is returned.
            onConnect(connection);

            return connection;
        } catch (AWSConnectionException e) {
            // Only AWSConnectionException is wrapped here. Any other exception thrown inside
            // connect() propagates unwrapped.
            throw new ConnectionException(e.getMessage(), e);
        }
    }

    protected void onConnect(CONNECTION connection) {
    }

    protected void appendBuilderProperties(AWS_CLIENT_BUILDER clientBuilder, AWS_ASYNC_CLIENT_BUILDER asyncClientBuilder) {
    }

    protected void configureRegionProperty(AWS_CLIENT_BUILDER clientBuilder, AWS_ASYNC_CLIENT_BUILDER asyncCLientBuilder) {
        // Looks up RegionEndpoint by the configured region name and uses its toString() as the SDK
        // region for both builders.
        String region = RegionEndpoint.valueOf(commonParameters.getRegion()).toString();
        clientBuilder.setRegion(region);
        asyncCLientBuilder.setRegion(region);
    }

    /**
     * Called after the key check, once per builder on each connect(), with the same parameters
     * object.
     */
    protected abstract AWSCredentialsProvider getAWSCredentialsProvider(CommonParameters commonParameters);

    protected void appendClientConfigurationProperties(ClientConfiguration configuration) {
    }

    @Override
    public void disconnect(CONNECTION awsConnection) {
        // Adds no behaviour and only delegates to the template base class.
        super.disconnect(awsConnection);
    }

    @Override
    public ConnectionValidationResult validate(CONNECTION awsConnection) {
        // Validation is left entirely to the template base class.
        return super.validate(awsConnection);
    }

    public CommonParameters getCommonParameters() {
        return commonParameters;
    }

    public void setCommonParameters(CommonParameters commonParameters) {
        this.commonParameters = commonParameters;
    }

    public void setProxyParameterGroup(ProxyParameterGroup proxyParameterGroup) {
        this.proxyParameterGroup = proxyParameterGroup;
    }
}
