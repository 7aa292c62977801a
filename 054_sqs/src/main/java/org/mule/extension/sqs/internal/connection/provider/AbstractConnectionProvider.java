/*
 * Builds the SQS connection from the connection, proxy and large-payload parameters. connect()
 * validates keys, then configures an SQS client with an Apache HTTP client builder (proxy,
 * optional TLS, timeouts, pool size), the region and an optional endpoint override. It wraps that
 * client in an extended client that, when large payload support is set, stores messages above a
 * byte threshold in an S3 bucket. Subclasses supply the credentials provider, which connect()
 * requests for SQS and again for S3 when large payloads are on. initialise() prepares the TLS
 * context that getHttpClientBuilder() later turns into an SSL context.
 */
package org.mule.extension.sqs.internal.connection.provider;

import com.amazon.sqs.javamessaging.AmazonSQSExtendedClient;
import com.amazon.sqs.javamessaging.ExtendedClientConfiguration;

import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.function.Predicate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.mule.connectors.commons.template.connection.ConnectorConnectionProvider;
import org.mule.extension.sqs.api.LargePayloadSupport;
import org.mule.extension.sqs.api.utility.DataUnit;
import org.mule.extension.sqs.internal.connection.SQSConnection;
import org.mule.extension.sqs.internal.connection.provider.group.CommonParameters;
import org.mule.extension.sqs.internal.connection.provider.group.ProxyParameterGroup;
import org.mule.extension.sqs.internal.error.SQSErrorType;
import org.mule.extension.sqs.internal.error.exception.MessageThresholdOutOfRangeException;
import org.mule.extension.sqs.internal.error.exception.SQSRuntimeException;
import org.mule.runtime.api.connection.CachedConnectionProvider;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.core.api.lifecycle.LifecycleUtils;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.core.checksums.RequestChecksumCalculation;
import software.amazon.awssdk.core.checksums.ResponseChecksumValidation;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.http.apache.ProxyConfiguration;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.SqsClientBuilder;

public abstract class AbstractConnectionProvider extends ConnectorConnectionProvider<SQSConnection>
    implements CachedConnectionProvider<SQSConnection>, Initialisable {

  /**
   * Only the segment after the last colon is kept, by parseTestQueueName; when unset the
   * connection gets a null test queue name.
   */
  @Parameter
  @DisplayName("Test Queue ARN")
  @Optional
  @Placement(order = 3)
  @Summary("This parameter is used to test connection to " +
      "SQS connector. If you do not specify this parameter the test connection is not performed. A queue ARN is " +
      "constructed in the following format: arn:aws:{REGION}:{ACCOUNT_NUMBER}:{QUEUE_NAME}. Example: " +
      "arn:aws:sqs:us-east-1:123456789101:test-queue")
  private String testQueueArn;

  /**
   * When null, no S3 client is built and the extended client keeps its default configuration.
   */
  @Parameter
  @Optional
  @DisplayName("Large Payload Support")
  @Placement(order = 1, tab = "Advanced")
  private LargePayloadSupport largePayloadSupport;

  @ParameterGroup(name = "Connection")
  @Placement(order = 1)
  private CommonParameters commonParameters;

  @ParameterGroup(name = "Proxy")
  @Placement(order = 1)
  private ProxyParameterGroup proxyParameterGroup;

  @Override
  public void initialise() throws InitialisationException {
    // Runs before connect(), so the TLS context is initialised by the time getHttpClientBuilder()
    // calls createSslContext() on it.
    LifecycleUtils.initialiseIfNeeded(commonParameters.getTlsContext());
  }

  @Override
  public SQSConnection connect() throws ConnectionException {
    try {
      // Response checksum validation is turned off for the SQS client only; the S3 client below
      // sets its own checksum policy.
      SqsClientBuilder sqsClientBuilder = SqsClient.builder()
          .httpClientBuilder(getHttpClientBuilder())
          .checksumValidationEnabled(false);

      // Converts enum-style names to SDK region ids, for example "US_EAST_1" becomes "us-east-1";
      // the same conversion is repeated for S3 and STS.
      String formattedRegion = commonParameters.getRegion().toLowerCase().replace('_', '-');
      // The region is set in both branches; the custom endpoint only replaces the address the SDK
      // would otherwise resolve from it.
      if (commonParameters.getCustomSqsEndpoint() != null) {
        sqsClientBuilder.region(Region.of(formattedRegion))
            .endpointOverride(URI.create(commonParameters.getCustomSqsEndpoint()));
      } else {
        sqsClientBuilder.region(Region.of(formattedRegion));
      }

      // Without the default provider chain both keys must be non-null and not exactly empty: an
      // access key of "" fails the filter, isPresent() is false and the exception is thrown, while
      // " " passes.
      if (!commonParameters.isTryDefaultAWSCredentialsProviderChain()) {
        if (!java.util.Optional.ofNullable(commonParameters.getAccessKey()).filter(Predicate.isEqual("").negate())
            .isPresent()
            || !java.util.Optional.ofNullable(commonParameters.getSecretKey()).filter(Predicate.isEqual("").negate())
                .isPresent()) {
          throw new SQSRuntimeException("Access Key or Secret Key is blank");
        }
      }
      // Runs after the key check, so subclasses using static keys receive non-empty values; a
      // ConnectionException from the subclass is not in the catch list and propagates unchanged.
      sqsClientBuilder.credentialsProvider(getAWSCredentialsProvider(commonParameters));

      ExtendedClientConfiguration extendedClientConfiguration = new ExtendedClientConfiguration();

      if (largePayloadSupport != null) {
        // Gets its own HTTP client builder and a second credentials provider from the subclass, so
        // the S3 and SQS clients do not share these instances.
        S3ClientBuilder s3ClientBuilder = S3Client.builder()
            .httpClientBuilder(getHttpClientBuilder())
            .credentialsProvider(getAWSCredentialsProvider(commonParameters))
            .region(Region.of(formattedRegion))
            .requestChecksumCalculation(RequestChecksumCalculation.WHEN_REQUIRED)
            .responseChecksumValidation(ResponseChecksumValidation.WHEN_REQUIRED);

        if (largePayloadSupport.getCustomS3Endpoint() != null) {
          s3ClientBuilder.endpointOverride(URI.create(largePayloadSupport.getCustomS3Endpoint()));
        }

        // An out-of-range threshold makes getMessageSizeThresholdInBytes throw here, so no
        // connection is returned.
        extendedClientConfiguration
            .withPayloadSupportEnabled(s3ClientBuilder.build(),
                                       largePayloadSupport.getBucket())
            .withPayloadSizeThreshold(getMessageSizeThresholdInBytes(largePayloadSupport.getMessageSizeThresholdUnit(),
                                                                     largePayloadSupport.getMessageSizeThreshold()));
      }

      // The test queue name is derived from the ARN on every connect.
      return new SQSConnection(new AmazonSQSExtendedClient(sqsClientBuilder.build(),
                                                           extendedClientConfiguration),
                               parseTestQueueName(testQueueArn));
    } catch (SQSRuntimeException | NoSuchAlgorithmException | KeyManagementException e) {
      // Checked TLS setup failures and the blank-key error surface as ConnectionException with the
      // original message and cause.
      throw new ConnectionException(e.getMessage(), e);
    }
  }

  /**
   * Provides the credentials used by the SQS and S3 clients; each subclass supplies its own authentication.
   */
  protected abstract AwsCredentialsProvider getAWSCredentialsProvider(CommonParameters commonParameters)
      throws ConnectionException;

  protected ApacheHttpClient.Builder getHttpClientBuilder()
      throws NoSuchAlgorithmException, KeyManagementException {
    ProxyConfiguration proxyConfiguration = ProxyConfiguration.builder()
        .endpoint(URI.create("http://" + proxyParameterGroup.getProxyHost() + ":"
            + proxyParameterGroup.getProxyPort()))
        .username(proxyParameterGroup.getProxyUsername())
        .password(proxyParameterGroup.getProxyPassword())
        .ntlmDomain(proxyParameterGroup.getProxyDomain())
        .ntlmWorkstation(proxyParameterGroup.getProxyWorkstation())
        .build();

    // An SSL context is created only when a TLS context is configured; otherwise the socket
    // factory stays null.
    SSLContext sslContext = commonParameters
        .getTlsContext() != null ? commonParameters.getTlsContext().createSslContext() : null;

    SSLConnectionSocketFactory socketFactory = null;
    if (sslContext != null) {
      SSLEngine sslEngine = sslContext.createSSLEngine();
      SSLParameters sslParameters = sslEngine.getSSLParameters();
      sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
      sslEngine.setSSLParameters(sslParameters);
      HostnameVerifier hostnameVerifier = new DefaultHostnameVerifier();
      // Null protocol and cipher suite lists leave the factory's defaults in place, and the
      // default hostname verifier checks the server certificate against the host name.
      socketFactory = new SSLConnectionSocketFactory(sslContext, null, null, hostnameVerifier);
    }

    // A value of 0 or below maps to null, so the builder's own default pool size applies.
    Integer maxConnections = (commonParameters.getMaxConnections() > 0) ? commonParameters.getMaxConnections() : null;

    return ApacheHttpClient.builder()
        .proxyConfiguration(proxyConfiguration)
        .socketTimeout(Duration.ofMillis(commonParameters.getSocketTimeoutInMillis()))
        .connectionTimeout(Duration.ofMillis(commonParameters.getConnectionTimeoutInMillis()))
        .socketFactory(socketFactory)
        .maxConnections(maxConnections);
  }

  /**
   * Converts the threshold to bytes, capped at 256 KiB. BYTE accepts 1 to 262144 unchanged. KB
   * accepts 1 to 256 and multiplies by 1024, so 64 KB gives 65536. Zero or negative values and any
   * other unit throw MessageThresholdOutOfRangeException.
   */
  private int getMessageSizeThresholdInBytes(DataUnit messageSizeThresholdUnit, int messageSizeThreshold) {
    if (messageSizeThreshold <= 0) {
      throw new MessageThresholdOutOfRangeException(SQSErrorType.MESSAGE_SIZE_THRESHOLD_OUT_OF_RANGE);
    }

    switch (messageSizeThresholdUnit) {
      case BYTE:
        if (messageSizeThreshold <= 256 * 1024) {
          return messageSizeThreshold;
        } else {
          throw new MessageThresholdOutOfRangeException(SQSErrorType.MESSAGE_SIZE_THRESHOLD_OUT_OF_RANGE);
        }
      case KB:
        if (messageSizeThreshold <= 256) {
          return messageSizeThreshold * 1024;
        } else {
          throw new MessageThresholdOutOfRangeException(SQSErrorType.MESSAGE_SIZE_THRESHOLD_OUT_OF_RANGE);
        }
      default:
        throw new MessageThresholdOutOfRangeException(SQSErrorType.MESSAGE_SIZE_THRESHOLD_OUT_OF_RANGE);
    }
  }

  /**
   * Returns the text after the last colon: "arn:aws:sqs:us-east-1:123456789101:test-queue" gives
   * "test-queue". A trailing colon gives "", and a null value or one with no colon gives null.
   */
  public String parseTestQueueName(String testQueueArn) {
    if (testQueueArn != null) {
      int lastColon = testQueueArn.lastIndexOf(':');
      if (lastColon != -1) {
        return testQueueArn.substring(lastColon + 1);
      }
    }
    return null;
  }
}
