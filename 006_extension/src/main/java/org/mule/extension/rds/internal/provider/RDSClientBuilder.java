/*
 * Builds RDSClient instances from the AWS SDK's RDS sync and async builders, plugging RDS-specific
 * choices into the shared ClientBuilder base. These choices are a default region, the client
 * class, and client configuration for max connections, retries and connection lifetime. create
 * checks the credentials, instantiates the client for the configured region and records the access
 * key as the connection id.
 */
package org.mule.extension.rds.internal.provider;

import com.amazonaws.client.builder.AwsAsyncClientBuilder;
import com.amazonaws.client.builder.AwsSyncClientBuilder;
import com.amazonaws.retry.PredefinedRetryPolicies;
import com.amazonaws.retry.RetryPolicy;
import com.amazonaws.services.rds.AmazonRDSAsyncClientBuilder;
import com.amazonaws.services.rds.AmazonRDSClient;
import com.amazonaws.services.rds.AmazonRDSClientBuilder;

import org.apache.commons.lang.StringUtils;
import org.mule.extension.aws.commons.ClientBuilder;
import org.mule.extension.rds.api.model.RegionEndpoint;
import org.mule.runtime.api.connection.ConnectionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RDSClientBuilder extends ClientBuilder<AmazonRDSClient> {


    protected static final Logger logger = LoggerFactory.getLogger(RDSClientBuilder.class);
    private static final long CONNECTION_TTL = 60000L; // Connection TTL 60 Seconds
    /**
     * Null leaves the SDK's default connection pool size in place.
     */
    private Integer maxConnections;

    public Integer getMaxConnections() {
        return maxConnections;
    }

    public void setMaxConnections(Integer maxConnections) {
        this.maxConnections = maxConnections;
    }

    public void setConnectionId(String connectionId) {
        this.connectionId = connectionId;
    }

    @Override
    protected String getDefaultRegion() {
        return RegionEndpoint.USEAST1.getRegion();
    }

    @Override
    protected AwsSyncClientBuilder getSyncClientBuilder() {
        return AmazonRDSClientBuilder.standard();
    }

    @Override
    protected AwsAsyncClientBuilder getAsyncClientBuilder() {
        return AmazonRDSAsyncClientBuilder.standard();
    }

    @Override
    public RDSClient create() throws ConnectionException {
        RDSClient client = null;

        // Blank means null, empty or whitespace. With the default chain flag set, missing keys are
        // allowed, since credentials can then come from that chain.
        if (!tryDefaultAWSCredentialsProviderChain && (StringUtils.isBlank(accessKey) || StringUtils.isBlank(secretKey))) {
            throw new ConnectionException("Access Key or Secret Key is blank");
        }

        try {
            client = (RDSClient) instantiateClient(getConfigRegion());

        } catch (Exception e) {
            // The warning is logged only when the default chain was tried. Either way the caller
            // gets a ConnectionException carrying just the message, not the cause.
            if (tryDefaultAWSCredentialsProviderChain) {
                logger.warn(String.format("Can not connect using AWS Default Credentials Provider Chain. Error Message: %s", e.getMessage()));
            }
            throw new ConnectionException(e.getMessage());
        }

        // When the default chain was used, accessKey may be blank here, so the recorded connection
        // id can be blank too.
        setConnectionId(accessKey);

        return client;
    }


    @Override
    protected void setCustomClientConfiguration() {
        // Max. Connections
        if (this.getMaxConnections() != null) {
            clientConfig.setMaxConnections(this.getMaxConnections());
        }

        // Set Retry Policy
        RetryPolicy retryPolicy = new RetryPolicy(PredefinedRetryPolicies.DEFAULT_RETRY_CONDITION,
                PredefinedRetryPolicies.DEFAULT_BACKOFF_STRATEGY,
                10,
                true);
        // The policy uses the SDK's default retry condition and backoff with up to 10 error
        // retries. The true flag lets a max-error-retry value set on the client configuration
        // override that 10.
        clientConfig.setRetryPolicy(retryPolicy);


        //Sets the connection TTL value in milliseconds. A value of 0 implies an infinite TTL
        clientConfig.setConnectionTTL(CONNECTION_TTL);


    }

    /**
     * create casts the result of instantiateClient to RDSClient, so this must name RDSClient or a
     * subclass of it.
     */
    @Override
    protected Class getClientClass() {
        return RDSClient.class;
    }
}
