/*
 * Mule source that polls an SQS queue and starts a flow run for each message. onStart resolves the
 * queue from the parameter or the configuration, connects through the provider, copies the
 * parameters into a fresh MessageReceiver and starts it on a new thread, so onStart returns at
 * once. onStop signals that receiver to finish its loop.
 */
package org.mule.extension.sqs.internal.source;

import org.mule.extension.sqs.internal.config.SQSConfiguration;
import org.mule.extension.sqs.internal.connection.SQSConnection;
import org.mule.extension.sqs.internal.error.SQSErrorType;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.source.EmitsResponse;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.source.Source;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;

/**
 * This source reads messages from SQS and start flow execution.
 */
@Alias("receivemessages")
@EmitsResponse
@MediaType("text/plain")
public class ReceiveMessagesSource extends Source<String, String> {

    @Config
    private SQSConfiguration configuration;

    @Connection
    private ConnectionProvider<SQSConnection> basicConnectionProvider;

    /**
     * Passed to every receive request the receiver makes.
     */
    @Parameter
    @Optional(defaultValue = "30")
    private Integer visibilityTimeout;

    /**
     * When false, each message is deleted after the flow handles it.
     */
    @Parameter
    @Optional(defaultValue = "false")
    private boolean preserveMessages;

    /**
     * Upper bound on messages fetched per receive call.
     */
    @Parameter
    @Optional(defaultValue = "1")
    private Integer numberOfMessages;

    /**
     * Passed to getQueueUrl when polling starts; the configuration's default queue URL when not set.
     */
    @Parameter
    @Optional
    private String queueUrl;

    /**
     * Created by onStart and used by onStop, so onStop relies on a prior onStart.
     */
    private MessageReceiver messageReceiver;

    /**
     * Initialise Source
     *
     * @throws MuleException
     */
    @Override
    public void onStart(SourceCallback<String, String> sourceCallback) throws MuleException {
        // A null or empty queueUrl falls back to the configuration; for example "" with no default
        // set leads to the undefined-queue error below.
        String url = queueUrl != null && !queueUrl.isEmpty() ? queueUrl : configuration.getDefaultQueueUrl();
        if (url == null || url.isEmpty()) {
            throw new ModuleException("Neither the queueUrl parameter nor the globally defined queue URL are defined.", SQSErrorType.UNDEFINED_QUEUEURL);
        }
        // A new connection is opened on each start and owned by the receiver.
        SQSConnection sqsClient = basicConnectionProvider.connect();
        messageReceiver = new MessageReceiver();
        messageReceiver.setSourceCallback(sourceCallback);
        messageReceiver.setSqsClient(sqsClient);

        messageReceiver.setVisibilityTimeout(visibilityTimeout);
        messageReceiver.setPreserveMessages(preserveMessages);
        messageReceiver.setNumberOfMessages(numberOfMessages);
        messageReceiver.setQueueUrl(url);

        // A plain thread per start; onStart does not wait for the first poll.
        new Thread(messageReceiver).start();
    }

    /**
     * Terminate Source
     */
    @Override
    public void onStop() {
        // Returns as soon as the flag is set, without waiting for the thread to exit.
        messageReceiver.stop();
    }
}
