/*
 * Supplies RDS connections for the "basic" configuration. connect copies credentials and client
 * settings from the connection parameter group into that group's client builder, then builds an
 * RDSClient. disconnect shuts that client down. validate reports failure once disconnect has
 * cleared both of the client's SDK clients.
 */
package org.mule.extension.rds.internal.provider;

import org.mule.extension.rds.api.parameters.RDSCommonParameters;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

@Alias("basic")
public class BasicConnectionProvider implements ConnectionProvider<RDSClient> {

    @ParameterGroup(name = "Connection")
    @Placement(order = 1)
    private RDSCommonParameters basicAuthParams;

    public void setBasicAuthParams(RDSCommonParameters basicAuthParams) {
        this.basicAuthParams = basicAuthParams;
    }

    @Override
    public RDSClient connect() throws ConnectionException {
        // Credentials must be on the builder before create runs, because create rejects a blank
        // access or secret key unless the default AWS credentials provider chain flag is set.
        basicAuthParams.getClientBuilder().setAccessKey(basicAuthParams.getAccessKey());
        basicAuthParams.getClientBuilder().setSecretKey(basicAuthParams.getSecretKey());
        basicAuthParams.getClientBuilder().setTryDefaultAWSCredentialsProviderChain(basicAuthParams.isTryDefaultAWSCredentialsProviderChain());
        // The host sets the group's fields directly, so the values that its setters pass on to the builder are
        // passed on here.
        basicAuthParams.setRegion(basicAuthParams.getRegion());
        basicAuthParams.setSocketTimeout(basicAuthParams.getSocketTimeout());
        basicAuthParams.setConnectionTimeout(basicAuthParams.getConnectionTimeout());
        basicAuthParams.setProxyHost(basicAuthParams.getProxyHost());
        basicAuthParams.setProxyPort(basicAuthParams.getProxyPort());
        basicAuthParams.setProxyUsername(basicAuthParams.getProxyUsername());
        basicAuthParams.setProxyPassword(basicAuthParams.getProxyPassword());
        basicAuthParams.setProxyDomain(basicAuthParams.getProxyDomain());
        basicAuthParams.setProxyWorkstation(basicAuthParams.getProxyWorkstation());

        // The group's builder must be an RDSClientBuilder, since max connections can only be set
        // on that subclass, which reads it in setCustomClientConfiguration.
        RDSClientBuilder rdsClientBuilder = (RDSClientBuilder) basicAuthParams.getClientBuilder();
        rdsClientBuilder.setMaxConnections(basicAuthParams.getMaxConnections());

        return rdsClientBuilder.create();
    }

    @Override
    public void disconnect(RDSClient client) {
        client.disconnect();
    }

    @Override
    public ConnectionValidationResult validate(RDSClient client) {
        // Both clients being null is exactly the state RDSClient.disconnect leaves. A client with
        // either SDK client still set passes without any network call.
        if (client.getSyncClient() == null && client.getAsyncClient() == null) {
            return ConnectionValidationResult.failure("Connection is no longer valid", null);
        }
        return ConnectionValidationResult.success();
    }
}
