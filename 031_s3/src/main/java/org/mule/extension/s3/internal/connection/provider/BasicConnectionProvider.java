/*
 * Builds S3 connections through the basic parent provider, adding an optional S3-compatible
 * storage URL. When the client builders are configured, a set URL plus the common region forms one
 * endpoint for both the S3 client and the SQS async client. Without the URL, the parent's region
 * configuration applies.
 */
package org.mule.extension.s3.internal.connection.provider;

import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.sqs.AmazonSQSAsyncClientBuilder;

import org.mule.extension.s3.internal.connection.S3Connection;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Example;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Alias sets this connection type's name in Mule configuration, here basic.
 */
@Alias("basic")
public class BasicConnectionProvider extends ParentBasicConnectionProvider<S3Connection> {
	/**
	 * S3 compatible storage URL
	 */
	@Parameter
	@DisplayName("S3 Compatible Storage URL")
	@Optional
	@Placement(tab = "Advanced")
	@Summary("The URL to connect to in case an S3 compatible storage is used. If blank, the default AWS S3 one will be used.")
	@Example("https://{s3-compatible-storage-host-name}:{port}")
	private String storageUrl;

	public String getStorageUrl() {
		return storageUrl;
	}

	public void setStorageUrl(String storageUrl) {
		this.storageUrl = storageUrl;
	}

	/**
	 * The parent constructor receives S3Connection::new as its connection-creating function.
	 */
	public BasicConnectionProvider() {
		super(S3Connection::new);
	}

	/**
	 * Configures the region of the underlying client end point.
	 */
	@Override
	protected void configureRegionProperty(AmazonS3ClientBuilder clientBuilder,
			AmazonSQSAsyncClientBuilder asyncClientBuilder) {
		// Only null sends control to the parent; any other value, with the common region as
		// signing region, becomes the endpoint.
		if (getStorageUrl() != null) {
			AwsClientBuilder.EndpointConfiguration endpointConfiguration = new AwsClientBuilder.EndpointConfiguration(getStorageUrl(),
					getCommonParameters().getRegion());
			clientBuilder.setEndpointConfiguration(endpointConfiguration);
			// Setting the SQS async builder too keeps both clients on the same endpoint.
			asyncClientBuilder.setEndpointConfiguration(endpointConfiguration);
		} else {
			super.configureRegionProperty(clientBuilder, asyncClientBuilder);
		}
	}
}
