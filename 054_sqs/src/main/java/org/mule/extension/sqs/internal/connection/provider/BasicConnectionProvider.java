/*
 * Chooses the credentials that sign SQS requests for the basic connection, based on flags and keys
 * in the shared parameter group.
 */
package org.mule.extension.sqs.internal.connection.provider;

import org.mule.extension.sqs.internal.connection.provider.group.CommonParameters;
import org.mule.runtime.extension.api.annotation.Alias;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;

/**
 * Connection provider that signs with the configured access and secret keys, or with the default credentials chain.
 */
@Alias("basic")
public class BasicConnectionProvider extends AbstractConnectionProvider {

  @Override
  protected AwsCredentialsProvider getAWSCredentialsProvider(CommonParameters commonParameters) {
    // When the default-chain flag is set, the access and secret keys are ignored and the SDK's
    // default chain finds credentials itself. Otherwise both keys are wrapped as fixed basic
    // credentials.
    return commonParameters.isTryDefaultAWSCredentialsProviderChain()
        ? DefaultCredentialsProvider.create()
        : StaticCredentialsProvider.create(AwsBasicCredentials
            .create(commonParameters.getAccessKey(), commonParameters.getSecretKey()));
  }
}
