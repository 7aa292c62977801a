/*
 * Supplies credentials for the AWS clients by assuming an IAM role through STS, which allows
 * cross-account access. The STS client itself signs in either through the SDK's default
 * credentials chain or with the configured access and secret keys. The base class has already
 * rejected empty keys when the default chain is off. The STS client and the role ARN then feed an
 * assume-role credentials provider that the base class attaches to each builder.
 */
package org.mule.extension.aws.commons.internal.connection.provider;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.STSAssumeRoleSessionCredentialsProvider;
import com.amazonaws.client.builder.AwsAsyncClientBuilder;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClient;

import java.util.function.BiFunction;

import org.mule.extension.aws.commons.internal.connection.AWSConnection;
import org.mule.extension.aws.commons.internal.connection.provider.parameter.CommonParameters;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

public class AssumeRoleConnectionProvider<AWS_CLIENT, AWS_ASYNC_CLIENT, AWS_CLIENT_BUILDER extends AwsClientBuilder<AWS_CLIENT_BUILDER, AWS_CLIENT>, AWS_ASYNC_CLIENT_BUILDER extends AwsAsyncClientBuilder<AWS_ASYNC_CLIENT_BUILDER, AWS_ASYNC_CLIENT>, CONNECTION extends AWSConnection<AWS_CLIENT, AWS_ASYNC_CLIENT>> extends AWSConnectionProvider<AWS_CLIENT, AWS_ASYNC_CLIENT, AWS_CLIENT_BUILDER, AWS_ASYNC_CLIENT_BUILDER, CONNECTION> {

	/**
	 * The role identifier passed as-is to the assume-role provider. It is set by the host runtime
	 * through the parameter annotation.
	 */
	@Parameter
    @DisplayName("Role ARN")
    @Placement(order = 1)
    @Summary("The Role ARN unique identifies role to assume in order to gain cross account access.")
    private String roleARN;
	
	/**
	 * Adds no setup of its own. The connection constructor and both builders go straight to the
	 * base class.
	 */
	public AssumeRoleConnectionProvider(BiFunction<AWS_CLIENT, AWS_ASYNC_CLIENT, CONNECTION> connectionConstructor, 
																			 AWS_CLIENT_BUILDER clientBuilder,
																			 AWS_ASYNC_CLIENT_BUILDER asyncClientBuilder) {
		super(connectionConstructor, clientBuilder, asyncClientBuilder);
	}
	
	@Override
    protected AWSCredentialsProvider getAWSCredentialsProvider(CommonParameters commonParameters) {
		// When the flag is true, the no-argument STS client resolves its own credentials through
		// the SDK default chain. Otherwise the configured access and secret keys are wrapped in
		// BasicAWSCredentials, so those keys authenticate only the STS call and the role's
		// temporary credentials are what the service clients use.
		AWSSecurityTokenServiceClient stsClient = commonParameters.isTryDefaultAWSCredentialsProviderChain() ?
				new AWSSecurityTokenServiceClient() :
				new AWSSecurityTokenServiceClient(new BasicAWSCredentials(commonParameters.getAccessKey(), commonParameters.getSecretKey()));
		
		// Runs on every call, so each connect() gets two assume-role sessions, one per builder.
		// Each session lasts 3600 s (one hour), always uses the same session name, and is
		// assumed on the client's first request and again before it expires.
		return new STSAssumeRoleSessionCredentialsProvider.Builder(roleARN, "WithRoleARN")
			      .withStsClient(stsClient).withRoleSessionDurationSeconds(3600)
			      .build();
	 }

}
