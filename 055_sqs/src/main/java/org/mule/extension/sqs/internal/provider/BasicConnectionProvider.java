/*
 * Builds an SQS client for the "basic" connection type. connect copies the access key, secret key
 * and default-provider-chain flag from the parameter group into the group's client builder, casts
 * that builder to SQSClientBuilder, sets the default queue name, and lets the builder create the
 * client. disconnect delegates to the client's own shutdown. validate reports failure only when
 * both the sync and async clients are null, the state SQSClient.disconnect leaves.
 */
package org.mule.extension.sqs.internal.provider;

import org.mule.extension.sqs.api.parameters.SQSCommonParameters;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

/**
 * {@link ConnectionProvider} for {@link SQSCommonParameters}
 *
 */
@Alias("basic")
public class BasicConnectionProvider implements ConnectionProvider<SQSClient> {

    @ParameterGroup(name = "Connection")
    @Placement(order = 1)
    private SQSCommonParameters basicAuthParams;

    public void setBasicAuthParams(SQSCommonParameters basicAuthParams) {
        this.basicAuthParams = basicAuthParams;
    }

    @Override
    public SQSClient connect() throws ConnectionException {
        // Unlike the role provider, no role ARN is set; the credentials and queue name must be on
        // the builder before create, which checks them.
        basicAuthParams.getClientBuilder().setAccessKey(basicAuthParams.getAccessKey());
        basicAuthParams.getClientBuilder().setSecretKey(basicAuthParams.getSecretKey());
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
        // Either client alone being present still counts as valid.
        if (sqsClient.getSyncClient() == null && sqsClient.getAsyncClient() == null) {
            return ConnectionValidationResult.failure("Connection is no longer valid", null);
        }
        return ConnectionValidationResult.success();
    }

}
