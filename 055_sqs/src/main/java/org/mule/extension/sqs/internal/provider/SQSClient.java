/*
 * Wraps the AWS SQS clients for this connector and carries the MessageReceiver that
 * SQSClientBuilder.create attaches to each new client. testConnect probes the queue at the
 * builder's URL, and disconnect shuts down and clears both inner clients, which is what the
 * providers' validate checks.
 */
package org.mule.extension.sqs.internal.provider;

import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.GetQueueAttributesRequest;

import org.mule.extension.aws.commons.Client;
import org.mule.extension.sqs.internal.source.MessageReceiver;
import org.mule.runtime.api.connection.ConnectionException;

public class SQSClient extends Client<AmazonSQSClient> {

	MessageReceiver messageReceiver;

	public MessageReceiver getMessageReceiver() {
		return messageReceiver;
	}

	public void setMessageReceiver(MessageReceiver messageReceiver) {
		this.messageReceiver = messageReceiver;
	}

	/**
	 * Reading the approximate message count of the builder's URL proves the credentials and URL
	 * work; any failure becomes a ConnectionException carrying only its message, and the finally
	 * block disconnects in every case, so the client cannot be used afterwards.
	 */
	public void testConnect() throws ConnectionException {
		try {
			getSyncClient().getQueueAttributes(new GetQueueAttributesRequest(((SQSClientBuilder) getClientBuilder()).getUrl()).withAttributeNames("ApproximateNumberOfMessages")).getAttributes()
					.get("ApproximateNumberOfMessages");
		} catch (Exception e) {
			throw new ConnectionException(e.getMessage());
		} finally {
			disconnect();
		}
	}

	/**
	 * Null clients are skipped, so calling this twice does no harm.
	 */
	public void disconnect() {
		if (getSyncClient() != null) {
			getSyncClient().shutdown();
		}
		if (getAsyncClient() != null) {
			getAsyncClient().shutdown();
		}
		setSyncClient(null);
		setAsyncClient(null);
	}

}
