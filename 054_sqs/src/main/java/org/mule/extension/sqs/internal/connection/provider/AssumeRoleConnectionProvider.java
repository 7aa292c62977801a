/*
 * Supplies temporary credentials for the SQS and S3 clients by assuming an IAM role through STS.
 * Base credentials come either from the default provider chain or from the static access and
 * secret keys, and they sign an AssumeRole request. That request is sent by an STS client that
 * reuses the parent's HTTP client builder and region. The returned provider repeats the same
 * request whenever it refreshes the role credentials.
 */
package org.mule.extension.sqs.internal.connection.provider;

import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.mule.extension.sqs.internal.connection.provider.group.CommonParameters;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.sdk.api.annotation.semantics.connectivity.ExcludeFromConnectivitySchema;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.StsClientBuilder;
import software.amazon.awssdk.services.sts.auth.StsAssumeRoleCredentialsProvider;
import software.amazon.awssdk.services.sts.model.AssumeRoleRequest;

@Alias("role")
public class AssumeRoleConnectionProvider extends AbstractConnectionProvider {

  /**
   * Required role to assume, sent unchanged as the request's role ARN.
   */
  @Parameter
  @DisplayName("Role ARN")
  @Summary("The Role ARN unique identifies role to assume in order to gain cross account access.")
  @Placement(order = 1)
  private String roleARN;

  /**
   * Passed unchanged into the AssumeRole request; it is used only when the role's trust policy
   * requires it.
   */
  @Parameter
  @Optional
  @Expression(ExpressionSupport.SUPPORTED)
  @DisplayName("External ID")
  @Summary("A unique identifier that might be required when you assume a role in another account. If the administrator of "
      + "the account to which the role belongs provides an external ID, then provide that value in this field.")
  private String externalId;

  /**
   * When set, replaces the STS address resolved from the region, while the region stays
   * configured.
   */
  @Parameter
  @DisplayName("Custom STS Endpoint")
  @Optional
  @Placement(tab = "Advanced", order = 1)
  @Summary("Sets a custom STS endpoint. Useful when a non-standard service endpoint is required, such as a VPC endpoint.")
  @ExcludeFromConnectivitySchema
  private String customStsEndpoint;

  /**
   * Each call builds a new STS client and a request with a random session name,
   * "mule-sqs-connector-role-" followed by a UUID. The SQS client and, with large payloads, the S3
   * client therefore each get their own role session.
   */
  @Override
  protected AwsCredentialsProvider getAWSCredentialsProvider(CommonParameters commonParameters) throws ConnectionException {
    try {
      // Uses the same conversion as connect(), so "EU_WEST_1" becomes "eu-west-1" for the STS
      // client.
      String formattedRegion = commonParameters.getRegion().toLowerCase().replace('_', '-');

      // Create the credentials used to request to assume role
      AwsCredentialsProvider credentialsProvider = commonParameters.isTryDefaultAWSCredentialsProviderChain()
          ? DefaultCredentialsProvider.create()
          : StaticCredentialsProvider.create(AwsBasicCredentials
              .create(commonParameters.getAccessKey(), commonParameters.getSecretKey()));

      // Create the assume role request
      AssumeRoleRequest assumeRoleRequest = AssumeRoleRequest.builder()
          .roleArn(roleARN)
          .roleSessionName("mule-sqs-connector-role-" + UUID.randomUUID())
          .externalId(externalId)
          .build();

      // Build the STS client used to assume the role
      StsClientBuilder stsClientBuilder = StsClient.builder()
          .credentialsProvider(credentialsProvider)
          .httpClientBuilder(getHttpClientBuilder())
          .region(Region.of(formattedRegion));

      if (customStsEndpoint != null) {
        stsClientBuilder.endpointOverride(URI.create(customStsEndpoint));
      }

      // The built provider keeps the STS client and reuses this one request, with its fixed
      // session name, each time it fetches fresh credentials.
      return StsAssumeRoleCredentialsProvider.builder()
          .stsClient(stsClientBuilder.build())
          .refreshRequest(assumeRoleRequest)
          .build();
    } catch (NoSuchAlgorithmException | KeyManagementException e) {
      // TLS setup failures from getHttpClientBuilder() are rethrown as ConnectionException with
      // the original message and cause.
      throw new ConnectionException(e.getMessage(), e);
    }
  }
}
