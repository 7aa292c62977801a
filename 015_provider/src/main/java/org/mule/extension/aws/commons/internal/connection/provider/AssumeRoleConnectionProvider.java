package org.mule.extension.aws.commons.internal.connection.provider;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.client.builder.AwsAsyncClientBuilder;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClient;
import com.amazonaws.services.securitytoken.model.AssumeRoleRequest;
import com.amazonaws.services.securitytoken.model.AssumeRoleResult;

import java.util.function.BiFunction;

import org.mule.extension.aws.commons.internal.connection.AWSConnection;
import org.mule.extension.aws.commons.internal.connection.provider.parameter.CommonParameters;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

public class AssumeRoleConnectionProvider<AWS_CLIENT, AWS_ASYNC_CLIENT, AWS_CLIENT_BUILDER extends AwsClientBuilder<AWS_CLIENT_BUILDER, AWS_CLIENT>, AWS_ASYNC_CLIENT_BUILDER extends AwsAsyncClientBuilder<AWS_ASYNC_CLIENT_BUILDER, AWS_ASYNC_CLIENT>, CONNECTION extends AWSConnection<AWS_CLIENT, AWS_ASYNC_CLIENT>> extends AWSConnectionProvider<AWS_CLIENT, AWS_ASYNC_CLIENT, AWS_CLIENT_BUILDER, AWS_ASYNC_CLIENT_BUILDER, CONNECTION> {

	/**
	 * Passed unchanged as the role to assume; it is never validated here.
	 */
	@Parameter
    @DisplayName("Role ARN")
    @Placement(order = 1)
    @Summary("The Role ARN unique identifies role to assume in order to gain cross account access.")
    private String roleARN;
	
	public AssumeRoleConnectionProvider(BiFunction<AWS_CLIENT, AWS_ASYNC_CLIENT, CONNECTION> connectionConstructor, 
																			 AWS_CLIENT_BUILDER clientBuilder,
																			 AWS_ASYNC_CLIENT_BUILDER asyncClientBuilder) {
		super(connectionConstructor, clientBuilder, asyncClientBuilder);
	}
	
	@Override
    protected AWSCredentialsProvider getAWSCredentialsProvider(CommonParameters commonParameters) {
		// With the default chain enabled, the STS client finds credentials on its own and the
		// configured keys are ignored. Otherwise the configured keys are used.
		AWSSecurityTokenServiceClient stsClient = commonParameters.isTryDefaultAWSCredentialsProviderChain() ?
				new AWSSecurityTokenServiceClient() :
				new AWSSecurityTokenServiceClient(new BasicAWSCredentials(commonParameters.getAccessKey(), commonParameters.getSecretKey()));
		
		// Runs on every call, so each connect() makes two assume-role requests, one per builder.
		// Each session lasts 3600 s (one hour) and always uses the same session name.
		AssumeRoleResult assumeResult;
		try {
			assumeResult =
			    stsClient.assumeRole(new AssumeRoleRequest()
			        .withRoleArn(roleARN).withDurationSeconds(3600)
			        .withRoleSessionName("WithRoleARN"));
		} finally {
			stsClient.shutdown();
		}
		
		// The session credentials are fixed at creation and are not renewed for as long as the
		// cached connection lives.
		return new AWSStaticCredentialsProvider(new BasicSessionCredentials(
			      assumeResult.getCredentials().getAccessKeyId(),
			      assumeResult.getCredentials().getSecretAccessKey(),
			      assumeResult.getCredentials().getSessionToken()));
	 }

}
