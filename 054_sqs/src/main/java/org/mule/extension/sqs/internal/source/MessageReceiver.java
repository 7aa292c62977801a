/*
 * Polls one SQS queue in a loop and hands each received message to the Mule source callback. run
 * builds one receive request up front and reuses it on every pass. handleRequest fetches a batch,
 * emits each body with its wrapped attributes, then deletes the message unless messages are
 * preserved. The loop ends when stop clears the running flag, or when any exception, including an
 * interrupt during the pause between polls, is reported to the callback as a connection error.
 * Several threads may run one instance, sharing its connection and flag, while each run call makes
 * its own callback context.
 */
package org.mule.extension.sqs.internal.source;

import java.util.Map;

import org.mule.extension.sqs.internal.connection.SQSConnection;
import org.mule.extension.sqs.internal.operation.SQSModelFactory;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;
import org.mule.runtime.extension.api.runtime.source.SourceCallbackContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.services.sqs.model.DeleteMessageRequest;
import software.amazon.awssdk.services.sqs.model.ReceiveMessageRequest;
import software.amazon.awssdk.services.sqs.model.ReceiveMessageResponse;

public class MessageReceiver implements Runnable {

  private static final Logger logger = LoggerFactory.getLogger(MessageReceiver.class);
  /**
   * volatile so a stop() call from another thread is seen by every polling loop at its next check;
   * a receive call already in progress finishes first.
   */
  private volatile boolean running = true;
  private final SourceCallback<String, Map<String, Object>> sourceCallback;
  private final SQSConnection connection;

  private final int visibilityTimeout;
  private final boolean preserveMessages;
  private final int numberOfMessages;
  private final String queueUrl;
  private final int waitTime;
  private final long pollingPeriodMilliseconds;

  public MessageReceiver(SourceCallback<String, Map<String, Object>> sourceCallback,
                         SQSConnection connection,
                         int visibilityTimeout,
                         boolean preserveMessages,
                         int numberOfMessages,
                         String queueUrl,
                         int waitTime,
                         long pollingPeriodMilliseconds) {
    this.sourceCallback = sourceCallback;
    this.connection = connection;
    this.visibilityTimeout = visibilityTimeout;
    this.preserveMessages = preserveMessages;
    this.numberOfMessages = numberOfMessages;
    this.queueUrl = queueUrl;
    this.waitTime = waitTime;
    this.pollingPeriodMilliseconds = pollingPeriodMilliseconds;
  }

  @Override
  public void run() {
    // One context per run call, reused for every message this thread emits.
    SourceCallbackContext ctx = sourceCallback.createContext();
    // The request is immutable and built once; "All" asks SQS for every system and message
    // attribute, and a waitTime above zero makes each receive a long poll that may block up to
    // that many seconds.
    ReceiveMessageRequest receiveMessageRequest = ReceiveMessageRequest.builder()
        .attributeNamesWithStrings("All").messageAttributeNames("All").queueUrl(queueUrl)
        .maxNumberOfMessages(numberOfMessages).visibilityTimeout(visibilityTimeout).waitTimeSeconds(waitTime).build();

    while (running) {
      try {
        logger.debug("Handling received message from queue: {} ", queueUrl);
        handleRequest(receiveMessageRequest, ctx);
        // A period of zero or less polls again at once; for example 5000 pauses five seconds after
        // every batch, whether it was full or empty.
        if (pollingPeriodMilliseconds > 0) {
          Thread.sleep(pollingPeriodMilliseconds);
        }
      } catch (InterruptedException e) {
        // Restores the interrupt flag for the scheduler, then reports and leaves the loop; this
        // thread does not resume polling on its own.
        Thread.currentThread().interrupt();
        sourceCallback.onConnectionException(new ConnectionException(e, connection));
        break;
      } catch (Exception e) {
        logger.error("Handle message request failed with exception: ", e);
        sourceCallback.onConnectionException(new ConnectionException(e, connection));
        break;
      }
    }
  }

  public void stop() {
    synchronized (this) {
      this.running = false;
    }
  }

  private void handleRequest(ReceiveMessageRequest request, SourceCallbackContext context) {

    ReceiveMessageResponse receiveMessageResponse = connection.receiveMessage(request);


    // An empty batch, such as a short poll on an empty queue, emits nothing.
    receiveMessageResponse.messages().forEach(receivedMessage -> {

      Result<String, Map<String, Object>> result =
          Result.<String, Map<String, Object>>builder().output(receivedMessage.body())
              .attributes(SQSModelFactory.wrapMessageAttributes(receivedMessage))
              .build();

      sourceCallback.handle(result, context);

      // Deletion uses this message's receipt handle and runs only after handle returns; if handle
      // throws, the message is left in the queue.
      if (!preserveMessages) {
        connection.deleteMessage(DeleteMessageRequest.builder().queueUrl(queueUrl)
            .receiptHandle(receivedMessage.receiptHandle()).build());
      }
    });
  }

}
