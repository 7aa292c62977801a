package org.mule.extension.rds.internal.connection;

import com.amazonaws.services.rds.AmazonRDS;
import com.amazonaws.services.rds.AmazonRDSAsync;
import com.amazonaws.services.rds.model.AmazonRDSException;

import org.mule.extension.aws.commons.internal.connection.AWSConnection;
import org.mule.extension.aws.commons.internal.exception.AWSConnectionException;

/**
 * The wrapper class for connections to Amazon RDS
 */
public class RDSConnection extends AWSConnection<AmazonRDS, AmazonRDSAsync> {

    /**
     * Creates a new instances of this connection type
     *
     * @param awsClient      the Amazon RDS client
     * @param awsAsyncClient the Amazon RDS asynchronous client
     */
    public RDSConnection(final AmazonRDS awsClient, final AmazonRDSAsync awsAsyncClient) {
        super(awsClient, awsAsyncClient);
    }

    /**
     * Validates the connection by calling the describeDBInstances operation.
     *
     * @throws AWSConnectionException if there was an error during the validation
     */
    @Override
    public void validate() throws AWSConnectionException {
        try {
            // A lightweight read call. It fails on bad credentials, region or permissions, so it
            // serves as the connectivity check.
            getAwsClient().describeDBInstances();
        } catch (AmazonRDSException e) {
            throw new AWSConnectionException("An error occurred while trying to validate the connection.", e);
        }
    }
}
