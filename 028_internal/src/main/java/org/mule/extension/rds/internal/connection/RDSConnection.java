/*
 * Wraps the synchronous RDS client and checks connectivity with a describe-DB-instances call,
 * rethrowing any AmazonRDSException as the connection exception the shared AWS layer expects.
 */
package org.mule.extension.rds.internal.connection;

import com.amazonaws.services.rds.AmazonRDS;
import com.amazonaws.services.rds.model.AmazonRDSException;

import org.mule.extension.aws.commons.internal.connection.AWSConnection;
import org.mule.extension.aws.commons.internal.exception.AWSConnectionException;

public class RDSConnection extends AWSConnection<AmazonRDS> {

  public RDSConnection(AmazonRDS awsClient) {
    super(awsClient);
  }

  @Override
  public void validate() throws AWSConnectionException {
    try {
      // A successful listing counts as proof that credentials and endpoint work; the returned
      // instances are discarded.
      getAwsClient().describeDBInstances();
    } catch (AmazonRDSException e) {
      throw new AWSConnectionException("An error occurred while trying to validate the connection.", e);
    }
  }
}
