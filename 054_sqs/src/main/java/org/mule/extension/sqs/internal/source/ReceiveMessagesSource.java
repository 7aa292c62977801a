/*
 * Mule message source that checks its settings and the target queue, then runs one shared
 * MessageReceiver on several threads of an IO scheduler. onStart validates wait time and thread
 * count, sleeps the optional start delay, opens a connection, resolves the queue URL through the
 * configuration and confirms it with a GetQueueUrl call before scheduling any receiver. onStop
 * flags the receiver to stop, stops the scheduler and clears the cached validated URL, so the next
 * start checks the queue again. lastValidatedQueueUrl is the state that links start, stop and the
 * scheduling loop.
 */
package org.mule.extension.sqs.internal.source;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.mule.extension.sqs.internal.config.SQSConfiguration;
import org.mule.extension.sqs.internal.connection.SQSConnection;
import org.mule.extension.sqs.internal.error.SQSErrorType;
import org.mule.extension.sqs.internal.error.exception.InvalidQueueUrlException;
import org.mule.extension.sqs.internal.error.exception.NumberOfThreadsOutOfRangeException;
import org.mule.extension.sqs.internal.error.exception.SQSRuntimeException;
import org.mule.extension.sqs.internal.error.exception.WaitTimeOutOfRangeException;
import org.mule.extension.sqs.internal.source.params.PollingParameters;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.ConfigOverride;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.annotation.source.ClusterSupport;
import org.mule.runtime.extension.api.annotation.source.EmitsResponse;
import org.mule.runtime.extension.api.annotation.source.SourceClusterSupport;
import org.mule.runtime.extension.api.runtime.source.Source;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.services.sqs.model.GetQueueUrlRequest;
import software.amazon.awssdk.services.sqs.model.QueueDoesNotExistException;

@DisplayName("Receive messages")
@Alias("receivemessages")
@EmitsResponse
@MediaType(value = "text/plain")
@ClusterSupport(SourceClusterSupport.DEFAULT_ALL_NODES)
public class ReceiveMessagesSource extends Source<String, Map<String, Object>> {

  private static final Logger logger = LoggerFactory.getLogger(ReceiveMessagesSource.class);
  private static final String SCHEDULER_NAME = "mule-amazon-sqs-connector_receive-messages-source";

  @Config
  private SQSConfiguration configuration;

  @Connection
  private ConnectionProvider<SQSConnection> connectionProvider;

  /**
   * Read in visibilityTimeoutUnit and turned into whole seconds on start; for example 2 MINUTES
   * becomes 120, while 1500 MILLISECONDS truncates to 1.
   */
  @Parameter
  @Optional(defaultValue = "30")
  @Summary("The duration the retrieved messages are hidden from subsequent calls to retrieve.")
  private int visibilityTimeout;

  @Parameter
  @Optional(defaultValue = "SECONDS")
  @Summary("Time unit to be used in the Visibility Timeout configuration.")
  private TimeUnit visibilityTimeoutUnit;

  @Parameter
  @Optional(defaultValue = "false")
  @Summary("Flag that indicates if you want to preserve the messages in the queue. False by default, so the messages are going to be deleted.")
  private boolean preserveMessages;

  @Parameter
  @Optional(defaultValue = "1")
  @Summary("The number of messages to be retrieved on each call (10 messages max). By default, 1 message will be retrieved.")
  private int numberOfMessages;

  @Parameter
  @Optional
  @Summary("The queue URL where messages are to be fetched from.")
  private String queueUrl;

  /**
   * Checked against 0 to MAX_WAIT_TIME in onStart, then passed unchanged as the long-poll seconds
   * of every receive.
   */
  @DisplayName("Wait time")
  @Parameter
  @ConfigOverride
  @Placement(tab = "Advanced", order = 1)
  @Summary("Maximum duration of a single poll, in seconds. Valid values are from 0 to 20. Use 0 for short polling.")
  private int waitTime;

  /**
   * Serves both as the scheduler's concurrency limit and as the number of times the shared
   * receiver is submitted.
   */
  @DisplayName("Number of consuming threads")
  @Parameter
  @Optional(defaultValue = "1")
  @Placement(tab = "Advanced", order = 2)
  @Summary("Number of threads used to consume the messages in the inbound flow. This value must be an integer greater than 0.")
  private int numberOfConsumingThreads;

  @ParameterGroup(name = "Polling parameters")
  private PollingParameters pollingParameters;

  /**
   * One instance shared by all consuming threads, so a single stop() call ends every loop.
   */
  private MessageReceiver messageReceiver;

  @Inject
  private SchedulerService schedulerService;

  @Inject
  private SchedulerConfig schedulerConfig;

  private Scheduler scheduler;

  /**
   * Queue URL that passed checkQueueExists since the last stop; null means the next start must
   * check again.
   */
  private volatile String lastValidatedQueueUrl = null;

  @Override
  public void onStart(SourceCallback<String, Map<String, Object>> sourceCallback) throws MuleException {

    if (waitTime < 0 || waitTime > SQSConfiguration.MAX_WAIT_TIME) {
      throw new WaitTimeOutOfRangeException(waitTime, SQSErrorType.PARAMETER_OUT_OF_RANGE);
    }

    if (numberOfConsumingThreads <= 0) {
      throw new NumberOfThreadsOutOfRangeException(numberOfConsumingThreads, SQSErrorType.PARAMETER_OUT_OF_RANGE);
    }

    // A delay of 0 still calls sleep and a negative delay skips it; an interrupt here aborts the
    // start with a runtime exception.
    if (pollingParameters.getStartDelayInMillis() >= 0) {
      try {
        Thread.sleep(pollingParameters.getStartDelayInMillis());
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new SQSRuntimeException(e);
      }
    }

    SQSConnection sqsClient = connectionProvider.connect();
    // Resolves the queue URL from the optional queueUrl parameter through the configuration; the
    // same call is made again when the receiver is built.
    String currentQueueUrl = configuration.getUrl(queueUrl);
    // A failed check is logged and rethrown, so onStart fails and schedules no receivers. It leaves
    // lastValidatedQueueUrl null.
    if (!currentQueueUrl.equals(lastValidatedQueueUrl)) {
      logger.info("Queue URL has changed. Validating new URL: {}", currentQueueUrl);
      try {
        checkQueueExists(sqsClient, currentQueueUrl);
        lastValidatedQueueUrl = currentQueueUrl;
      } catch (MuleException e) {
        logger.info("Failed to connect to SQS queue: {}", currentQueueUrl);
        lastValidatedQueueUrl = null;
        throw e;
      }
    }

    // toSeconds truncates toward zero, and toIntExact throws ArithmeticException if the seconds
    // exceed the int range; the polling frequency becomes the receiver's pause between polls.
    messageReceiver =
        new MessageReceiver(sourceCallback, sqsClient, Math.toIntExact(visibilityTimeoutUnit.toSeconds(visibilityTimeout)),
                            preserveMessages, numberOfMessages, configuration.getUrl(queueUrl),
                            waitTime, pollingParameters.getFrequencyInMillis());

    // A new IO scheduler is made on each start, capped at numberOfConsumingThreads concurrent
    // tasks and given a 30-second shutdown timeout.
    scheduler =
        schedulerService
            .ioScheduler(SchedulerConfig.config().withName(SCHEDULER_NAME).withMaxConcurrentTasks(numberOfConsumingThreads)
                .withShutdownTimeout(30, TimeUnit.SECONDS));

    for (int i = 0; i < numberOfConsumingThreads; i++) {
      logger.debug("Starting message receiver on thread {}", i);

      if (currentQueueUrl.equals(lastValidatedQueueUrl)) {
        // Submits the same receiver object each time, so all threads share its running flag and
        // connection.
        scheduler.execute(this.messageReceiver);
      }
    }
  }

  @Override
  public void onStop() {
    // Null before any start, or when onStart failed before building the receiver.
    if (this.messageReceiver != null) {
      logger.debug("Stopping message receiver");
      this.messageReceiver.stop();
    }

    // The receiver flag is cleared first so each loop can end at its next check rather than only
    // through scheduler shutdown.
    if (scheduler != null) {
      logger.debug("Stopping scheduler with name {}", SCHEDULER_NAME);
      scheduler.stop();
    }
    // Forces the next onStart to check the queue again.
    lastValidatedQueueUrl = null;
  }

  /**
   * Confirms the queue exists by asking SQS for the URL of the name taken from the given URL; the
   * returned URL is not compared. An unparsable URL or a missing queue becomes a
   * ConnectionException, while other runtime failures pass through unwrapped.
   */
  private void checkQueueExists(SQSConnection connection, String queueUrl) throws MuleException {
    try {
      logger.info("Checking if queue exists: {}", queueUrl);
      GetQueueUrlRequest getQueueUrlRequest = GetQueueUrlRequest.builder()
          .queueName(getQueueNameFromUrl(queueUrl))
          .build();
      connection.getQueueUrl(getQueueUrlRequest);
      logger.info("Successfully connected to SQS queue: {}", queueUrl);
    } catch (InvalidQueueUrlException | QueueDoesNotExistException e) {
      logger.info("Failed to connect to SQS queue: {}", queueUrl, e);
      throw new ConnectionException(e, connection);
    }
  }

  // Drops the scheme and takes the last path segment as the queue name
  private String getQueueNameFromUrl(String queueUrl) throws InvalidQueueUrlException {
    String regex = "^https?://";
    queueUrl = queueUrl.replaceFirst(regex, "");

    String[] parts = queueUrl.split("/");

    if (parts.length == 1) {
      throw new InvalidQueueUrlException(queueUrl, SQSErrorType.INVALID_URL);
    } else {
      return parts[parts.length - 1];
    }
  }
}
