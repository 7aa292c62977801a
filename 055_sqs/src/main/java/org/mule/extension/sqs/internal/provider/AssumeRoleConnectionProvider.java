/*
 * Builds an SQS client for the "role" connection type. connect copies the access key, secret key,
 * role ARN and default-provider-chain flag from the parameter group into the group's client
 * builder, casts that builder to SQSClientBuilder, sets the default queue name, and lets the
 * builder create the client. disconnect delegates to the client's own shutdown. validate reports
 * failure only when both the sync and async clients are null, which is the state
 * SQSClient.disconnect leaves.
 */
package org.mule.extension.sqs.internal.provider;

import org.mule.extension.sqs.api.parameters.SQSRoleParameters;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

/**
 * {@link ConnectionProvider} for {@link SQSRoleParameters}
 *
 */
@Alias("role")
public class AssumeRoleConnectionProvider implements ConnectionProvider<SQSClient> {

    @ParameterGroup(name = "Connection")
    @Placement(order = 1)
    private SQSRoleParameters basicAuthParams;

    public void setBasicAuthParams(SQSRoleParameters basicAuthParams) {
        this.basicAuthParams = basicAuthParams;
    }

    @Override
    public SQSClient connect() throws ConnectionException {
        // Each setter goes through getClientBuilder, so these values land on the builder that is
        // cast and used below only if the group returns that same builder every time; a builder
        // that is not an SQSClientBuilder fails the cast with a ClassCastException.
        basicAuthParams.getClientBuilder().setAccessKey(basicAuthParams.getAccessKey());
        basicAuthParams.getClientBuilder().setSecretKey(basicAuthParams.getSecretKey());
        basicAuthParams.getClientBuilder().setRoleARN(basicAuthParams.getRoleARN());
        basicAuthParams.getClientBuilder().setTryDefaultAWSCredentialsProviderChain(basicAuthParams.isTryDefaultAWSCredentialsProviderChain());
		SQSClientBuilder sqsClientBuilder = (SQSClientBuilder) basicAuthParams.getClientBuilder();
        sqsClientBuilder.setDefaultQueueName(basicAuthParams.getDefaultQueueName());

        return sqsClientBuilder.create();
    }

    @Override
    public void disconnect(SQSClient sqsClient) {
        sqsClient.disconnect();
    }

    @Override
    public ConnectionValidationResult validate(SQSClient sqsClient) {
        // A disconnected SQSClient has both clients nulled, so it is reported invalid here.
        if (sqsClient.getAsyncClient() == null && sqsClient.getSyncClient() == null) {
            return ConnectionValidationResult.failure("Connection is no longer valid", null);
        }
        return ConnectionValidationResult.success();
    }

}
