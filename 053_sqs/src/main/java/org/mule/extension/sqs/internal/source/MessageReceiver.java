/*
 * Polls one SQS queue on its own thread and passes each received message into the flow through a
 * source callback. Its collaborator fills the fields through the setters, then runs it on a
 * thread; receiveMessages resolves the queue URL once and loops, with one blocking receive, the
 * handling of each message, an optional delete and a one-second pause per pass. The stop and
 * running flags are shared with other threads and guarded by this object's monitor. Receive
 * failures are rethrown as module errors split into disconnection and unknown kinds.
 */
package org.mule.extension.sqs.internal.source;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSAsync;
import com.amazonaws.services.sqs.model.DeleteMessageRequest;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.ReceiveMessageResult;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.mule.extension.sqs.internal.connection.SQSConnection;
import org.mule.extension.sqs.internal.error.SQSErrorType;
import org.mule.extension.sqs.internal.operation.SQSModelFactory;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;
import org.mule.runtime.extension.api.runtime.source.SourceCallbackContext;

/**
 * This class implement a runnable that is going to be the one reading messages and firing the flow execution.
 *
 */
public class MessageReceiver implements Runnable {

    /**
     * Set by stop from another thread and read under the same lock at the top of each pass, so the
     * loop ends cleanly after the current pass.
     */
    boolean stopSignal = false;
    /**
     * True while receiveMessages is inside its polling loop; read from other threads through
     * isRunning.
     */
    boolean running = false;
    SourceCallback<String,String> sourceCallback;
    SQSConnection sqsClient;
    Integer visibilityTimeout;
    boolean preserveMessages;
    Integer numberOfMessages;
    String queueUrl;

    /**
     * Method destined to receive messages.
     */
    public void receiveMessages() {
        synchronized (this) {
            running = true;
        }

        //Getting also message data
        SourceCallbackContext context = sourceCallback.createContext();
        // "All" asks SQS for every system attribute and every message attribute, which
        // createProperties then turns into the result attributes.
        ReceiveMessageRequest receiveMessageRequest = new ReceiveMessageRequest().withAttributeNames("All").withMessageAttributeNames("All");
        // The configured value is passed to getQueueUrl once, and the returned URL is reused by
        // every receive and delete request; the client must implement the async interface, since
        // it is cast to it below.
        String url = ((AmazonSQS) sqsClient.getAwsClient()).getQueueUrl(queueUrl).getQueueUrl();
        receiveMessageRequest.setQueueUrl(url);

        // When null the request carries no visibility timeout of its own.
        if (visibilityTimeout != null) {
            receiveMessageRequest.setVisibilityTimeout(visibilityTimeout);
        }
        // Caps how many messages one receive call may return, for example 1 with the source's
        // default.
        receiveMessageRequest.setMaxNumberOfMessages(numberOfMessages);

        while (!Thread.currentThread().isInterrupted()) {
            synchronized (this) {
                if (stopSignal) {
                    break;
                }
            }
            // One receive per pass, and get blocks on it right away, so polls never overlap.
            Future<ReceiveMessageResult> futureMessages = ((AmazonSQSAsync) sqsClient.getAwsClient()).receiveMessageAsync(receiveMessageRequest);
            try {
                List<Message> receivedMessages = futureMessages.get().getMessages();
                for (Message m : receivedMessages) {
                    Result result = Result.builder().output(m.getBody()).attributes(createProperties(m)).build();
                    // Messages are handled one by one in the order SQS returned them, all with the
                    // single context made before the loop.
                    sourceCallback.handle(result, context);
                    //Remove message if keep message is disabled
                    if (!preserveMessages) {
                        ((AmazonSQSAsync) sqsClient.getAwsClient()).deleteMessageAsync(new DeleteMessageRequest(url, m.getReceiptHandle()));
                    }
                }

            } catch (InterruptedException e) {
                // Cancels the pending receive before leaving the loop, after which running is
                // cleared.
                futureMessages.cancel(true);
                break;
            } catch (Exception e) {
                futureMessages.cancel(true);
                // Maps the failure to the disconnection error type when isDisconnection accepts
                // it, otherwise to the unknown error type.
                if(isDisconnection(e)) {
                    throw new ModuleException("There was a disconnection error while retrieving messages.", SQSErrorType.RECEIVEMESSAGES_DISCONNECTION, e);
                }
                throw new ModuleException("There was an error while retrieving messages.", SQSErrorType.RECEIVEMESSAGES_UNKNOWNERROR, e);
            }

            try {
                // One-second pause between polls; an interrupt during the pause ends the loop.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                break;
            }
        }
        synchronized (this) {
            running = false;
        }
    }

    /**
     * Create properties map
     *
     * @param message Message
     * @return Properties
     */
    private Map<String, Object> createProperties(final Message message) {
        // Delegates to the model factory so messages from this source carry the same attribute
        // shape as elsewhere in the connector.
        return SQSModelFactory.wrapMessageAttributes(message);
    }

    /**
     * Check if exception is a disconnection
     *
     * @param e Exception
     * @return Boolean value
     */
    private boolean isDisconnection(Exception e) {
        // AmazonServiceException extends AmazonClientException, so it must be tested first: a 403
        // service error counts as a disconnection, a 500 service error does not, and any other
        // client exception does.
        if (e instanceof AmazonServiceException) {
            int httpStatusCode = ((AmazonServiceException) e).getStatusCode();
            if (httpStatusCode == 401 || httpStatusCode == 403) {
                return true;
            }
        } else if (e instanceof AmazonClientException) {
            return true;
        }
        return false;
    }

    /**
     * Only sets the flag; a receive or sleep already under way finishes before the loop sees it.
     */
    public void stop() {
        synchronized (this) {
            stopSignal = true;
        }
    }

    public boolean isRunning() {
        synchronized (this) {
            return running;
        }
    }

    public void setSourceCallback(SourceCallback<String, String> sourceCallback) {
        this.sourceCallback = sourceCallback;
    }

    public void setSqsClient(SQSConnection sqsClient) {
        this.sqsClient = sqsClient;
    }

    public void setVisibilityTimeout(Integer visibilityTimeout) {
        this.visibilityTimeout = visibilityTimeout;
    }

    public void setPreserveMessages(boolean preserveMessages) {
        this.preserveMessages = preserveMessages;
    }

    public void setNumberOfMessages(Integer numberOfMessages) {
        this.numberOfMessages = numberOfMessages;
    }

    /**
     * Lets the receiver be handed directly to a Thread.
     */
    @Override
    public void run() {
        receiveMessages();
    }

    public void setQueueUrl(String queueUrl) {
        this.queueUrl = queueUrl;
    }
}
