/*
 * Creates SQSClient instances for the connection providers and keeps the queue URL that they
 * resolve. create checks the credentials unless the default provider chain is allowed, has the
 * inherited instantiateClient build a client for the configured region, and then settles the URL:
 * a URL already on the builder is kept, otherwise the default queue name is created through the
 * sync client and the returned URL stored. Operations later call getUrl(queueUrl) to prefer a
 * per-call URL over that stored one. The overridden hooks supply the SQS sync and async builders,
 * a retry policy, US East 1 as the default region, and SQSClient as the class to instantiate.
 */
package org.mule.extension.sqs.internal.provider;

import com.amazonaws.client.builder.AwsAsyncClientBuilder;
import com.amazonaws.client.builder.AwsSyncClientBuilder;
import com.amazonaws.retry.PredefinedRetryPolicies;
import com.amazonaws.retry.RetryPolicy;
import com.amazonaws.services.sqs.AmazonSQSAsyncClientBuilder;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;
import com.amazonaws.services.sqs.model.CreateQueueRequest;

import org.apache.commons.lang.StringUtils;
import org.mule.extension.aws.commons.ClientBuilder;
import org.mule.extension.sqs.api.error.SQSErrorType;
import org.mule.extension.sqs.api.model.RegionEndpoint;
import org.mule.extension.sqs.internal.source.MessageReceiver;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQSClientBuilder extends ClientBuilder<AmazonSQSClient> {

	protected static final Logger logger = LoggerFactory.getLogger(SQSClientBuilder.class);
	private String defaultQueueName;
	private String url;

	public void setConnectionId(String connectionId) {
		this.connectionId = connectionId;
	}

	@Override
	protected void setCustomClientConfiguration() {
		// Uses the default retry condition and backoff with up to 10 retries; the true flag lets a
		// max error retry value set on the client configuration override that 10.
		RetryPolicy retryPolicy = new RetryPolicy(PredefinedRetryPolicies.DEFAULT_RETRY_CONDITION, PredefinedRetryPolicies.DEFAULT_BACKOFF_STRATEGY, 10, true);
		clientConfig.setRetryPolicy(retryPolicy);
	}

	@Override
	protected AwsSyncClientBuilder getSyncClientBuilder() {
		return AmazonSQSClientBuilder.standard();
	}

	@Override
	protected AwsAsyncClientBuilder getAsyncClientBuilder() {
		return AmazonSQSAsyncClientBuilder.standard();
	}

	@Override
	public SQSClient create() throws ConnectionException {
		SQSClient client = null;
		// Keys are required only when the default chain is not tried; null, empty and
		// whitespace-only values all count as blank.
		if (!tryDefaultAWSCredentialsProviderChain) {
			if (StringUtils.isBlank(accessKey) || StringUtils.isBlank(secretKey)) {
				throw new ConnectionException("Access Key or Secret Key is blank");
			}
		}
		try {
			client = (SQSClient) instantiateClient(getConfigRegion());
			client.setMessageReceiver(new MessageReceiver());
			// A configured URL takes precedence over the queue name, and no queue is created in
			// that case.
			if (StringUtils.isNotBlank(url)) {
				setUrl(url);
			} else {
				if (StringUtils.isNotBlank(defaultQueueName)) {
					// SQS CreateQueue returns the existing queue's URL when a queue with this name
					// and the same attributes already exists, so this also resolves queues that
					// are already there.
					CreateQueueRequest createQueueRequest = new CreateQueueRequest(defaultQueueName);
					setUrl(client.getSyncClient().createQueue(createQueueRequest).getQueueUrl());
				} else {
					throw new ConnectionException(
							"Neither of Global Configuration Queue URL or Queue Name attribute has been defined. Please define either of the attributes.");
				}
			}
		} catch (ConnectionException ce) {
			throw ce;
		} catch (Exception e) {
			if (tryDefaultAWSCredentialsProviderChain) {
				logger.warn("Can not connect using AWS Default Credentials Provider Chain. Error Message: " + e.getMessage());
			}
			throw new ConnectionException(e.getMessage());
		}
		// With the default chain the access key may be blank, and that blank value then becomes
		// the connection id.
		setConnectionId(accessKey);
		return client;
	}

	public String getDefaultQueueName() {
		return defaultQueueName;
	}

	public void setDefaultQueueName(String defaultQueueName) {
		this.defaultQueueName = defaultQueueName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * A per-call URL wins, then the stored one: getUrl("q") returns "q", getUrl(null) returns the
	 * stored URL when it is set, and with both blank a ModuleException of type UNDEFINED_QUEUEURL
	 * is thrown.
	 */
	public String getUrl(String queueUrl) {
		if (StringUtils.isNotBlank(queueUrl)) {
			return queueUrl;
		}
		if (StringUtils.isNotBlank(url)) {
			return url;
		}
		throw new ModuleException(
				"Neither of Global Configuration Queue URL or Message Processor's Queue URL attribute has been defined. Please define either of the attributes", SQSErrorType.UNDEFINED_QUEUEURL);
	}

	@Override
	protected String getDefaultRegion() {
		return RegionEndpoint.USEAST1.getRegion();
	}

	@Override
	protected void customSetupClientBuilder() {
	}

	@Override
	protected Class getClientClass() {
		return SQSClient.class;
	}

}
