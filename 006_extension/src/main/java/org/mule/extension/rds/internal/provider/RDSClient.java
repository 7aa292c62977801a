/*
 * Holds the RDS SDK clients through the shared Client base. testConnect probes the service with a
 * describe call, and disconnect releases both clients.
 */
package org.mule.extension.rds.internal.provider;

import com.amazonaws.AmazonWebServiceClient;
import com.amazonaws.services.rds.AmazonRDSClient;

import org.mule.extension.aws.commons.Client;
import org.mule.runtime.api.connection.ConnectionException;

public class RDSClient extends Client<AmazonRDSClient> {

    public void testConnect() throws ConnectionException {
        try {
            getSyncClient().describeDBInstances();
        } catch (Exception e) {
            // Any failure, including a null sync client, surfaces as a ConnectionException that
            // keeps the original exception as its cause.
            throw new ConnectionException(e.getMessage(), e);
        }
    }

    public void disconnect() {

        if (getSyncClient() != null) {
            ((AmazonWebServiceClient) getSyncClient()).shutdown();
        }
        if (getAsyncClient() != null) {
            ((AmazonWebServiceClient) getAsyncClient()).shutdown();
        }
        // Clearing both references after shutdown is what makes BasicConnectionProvider.validate
        // report the connection as invalid.
        this.setSyncClient(null);
        this.setAsyncClient(null);

    }

}
