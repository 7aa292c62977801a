/*
 * Wraps an Amazon SQS client and adds a connectivity check that depends on an optional test queue
 * ARN. The connection providers set that ARN after they build the connection, and validate reads
 * it.
 */
package org.mule.extension.sqs.internal.connection;

import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.model.AmazonSQSException;

import java.util.Optional;
import java.util.function.Predicate;

import org.mule.extension.aws.commons.internal.connection.AWSConnection;
import org.mule.extension.aws.commons.internal.exception.AWSConnectionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base connection class for SQS
 */
public class SQSConnection extends AWSConnection<AmazonSQS> {

  private static Logger logger = LoggerFactory.getLogger(SQSConnection.class);

  private String testQueueArn;

  public SQSConnection(AmazonSQS client) {
    super(client);
  }

  public void setTestQueueArn(String testQueueArn) {
    this.testQueueArn = testQueueArn;
  }

  /**
   * The check calls the service only when an ARN is set and is not an empty string. A null or
   * empty ARN skips the call, logs a warning and lets validation pass. Any AmazonSQSException from
   * getQueueUrl becomes an AWSConnectionException.
   */
  @Override
  public void validate() throws AWSConnectionException {
    try {
      boolean connected = Optional.ofNullable(testQueueArn)
          .filter(Predicate.isEqual("").negate())
          .map(getAwsClient()::getQueueUrl)
          .isPresent();

      if (!connected) {
        logger.warn("Specify the ARN of the topic to test connectivity.");
      }
    } catch (AmazonSQSException e) {
      throw new AWSConnectionException("Invalid Queue Arn or Queue belongs to different region than mentioned in Region Endpoint attribute.\n "
          + "",
        e);
    }
  }
}
