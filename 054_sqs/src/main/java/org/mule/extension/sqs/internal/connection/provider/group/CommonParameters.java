/*
 * Holds the settings for an SQS connection, which the Mule SDK fills from the annotated fields;
 * the Placement orders and tabs arrange them in the configuration form. Callers read them through
 * plain getters, except the two timeouts, whose int amount and TimeUnit are combined into
 * milliseconds on each read. Fields marked ExcludeFromConnectivitySchema are left out of the
 * connectivity schema.
 */
package org.mule.extension.sqs.internal.connection.provider.group;

import java.util.concurrent.TimeUnit;

import org.mule.extension.sqs.internal.util.RegionValuesProvider;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Password;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.annotation.values.OfValues;
import org.mule.sdk.api.annotation.semantics.connectivity.ExcludeFromConnectivitySchema;
import org.mule.sdk.api.annotation.semantics.security.Username;

/**
 * Common parameters configured in a SQS connection.
 *
 */
public class CommonParameters {

  @Parameter
  @DisplayName("Access Key")
  @Placement(order = 1)
  @Summary("The access key provided by Amazon.")
  @Username
  private String accessKey;

  @Parameter
  @DisplayName("Secret Key")
  @Placement(order = 2)
  @Summary("The secret key provided by Amazon.")
  @Password
  private String secretKey;

  /**
   * A primitive boolean, so it reads false when the parameter is left out.
   */
  @Parameter
  @DisplayName("Try Default AWSCredentials Provider Chain")
  @Placement(order = 3)
  @Optional
  @Summary(
      "Set this field to true to obtain credentials from the AWS environment, See: https://docs.aws.amazon.com/sdk-for-java/v2/developer-guide/credentials.html")
  @ExcludeFromConnectivitySchema
  private boolean tryDefaultAWSCredentialsProviderChain;

  /**
   * The choices offered for this field come from RegionValuesProvider; the stored value is the
   * region text, which defaults to us-east-1.
   */
  @OfValues(RegionValuesProvider.class)
  @Optional(defaultValue = "us-east-1")
  @Parameter
  @DisplayName("Region Endpoint")
  @Placement(order = 4)
  @Summary("Set the topic region endpoint.")
  private String region;

  /**
   * Expressions are not supported here, so the TLS context must be a fixed configuration value
   * rather than one resolved per event.
   */
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Placement(tab = "Security", order = 1)
  @Parameter
  @Optional
  @DisplayName("TLS Configuration")
  private TlsContextFactory tlsContext;

  @Parameter
  @DisplayName("Custom SQS Endpoint")
  @Optional
  @Placement(tab = "Advanced", order = 1)
  @Summary("Sets a custom SQS endpoint. Useful when a non-standard service endpoint is required, such as a VPC endpoint.")
  @ExcludeFromConnectivitySchema
  private String customSqsEndpoint;

  /**
   * This is only an amount; it means something only together with connectionTimeoutUnit and is
   * read through getConnectionTimeoutInMillis, not a raw getter.
   */
  @Parameter
  @Optional(defaultValue = "50000")
  @Placement(tab = "Advanced", order = 2)
  @DisplayName("Connection Timeout")
  @Summary("The amount of time to wait (in milliseconds) when initially establishing a connection before the connector gives up and times out. A value of 0 means infinity and is not recommended.")
  @ExcludeFromConnectivitySchema
  private int connectionTimeout;

  @Parameter
  @Optional(defaultValue = "MILLISECONDS")
  @Placement(tab = "Advanced", order = 3)
  @Summary("Time unit used in the connection timeout configurations.")
  @ExcludeFromConnectivitySchema
  private TimeUnit connectionTimeoutUnit;

  /**
   * Unlike the timeouts, this field has no declared default value.
   */
  @Parameter
  @Optional
  @Placement(tab = "Advanced", order = 4)
  @Summary("Sets the maximum number of allowed open HTTP connections.")
  @ExcludeFromConnectivitySchema
  private int maxConnections;

  /**
   * Paired with socketTimeoutUnit and read only through getSocketTimeoutInMillis.
   */
  @Parameter
  @Optional(defaultValue = "50000")
  @Placement(tab = "Advanced", order = 5)
  @DisplayName("Socket Timeout")
  @Summary("The amount of time to wait (in milliseconds) for data to be transferred over an established, open connection before the connection times out. A value of 0 means infinity and is not recommended.")
  @ExcludeFromConnectivitySchema
  private int socketTimeout;

  @Parameter
  @Optional(defaultValue = "MILLISECONDS")
  @Placement(tab = "Advanced", order = 6)
  @Summary("Time unit used in the socket timeout configurations.")
  @ExcludeFromConnectivitySchema
  private TimeUnit socketTimeoutUnit;


  /**
   * Converts the amount with its unit, e.g. 50 SECONDS gives 50000, and the defaults give 50000
   * unchanged. Math.toIntExact throws ArithmeticException when the milliseconds exceed
   * Integer.MAX_VALUE, such as 3,000,000 SECONDS (3,000,000,000 ms), instead of wrapping around.
   */
  public int getConnectionTimeoutInMillis() {
    return Math.toIntExact(connectionTimeoutUnit.toMillis(connectionTimeout));
  }

  /**
   * Uses the same conversion as the connection timeout and throws the same ArithmeticException
   * when the result does not fit in an int.
   */
  public int getSocketTimeoutInMillis() {
    return Math.toIntExact(socketTimeoutUnit.toMillis(socketTimeout));
  }

  public String getAccessKey() {
    return accessKey;
  }

  public String getSecretKey() {
    return secretKey;
  }

  public boolean isTryDefaultAWSCredentialsProviderChain() {
    return tryDefaultAWSCredentialsProviderChain;
  }

  public int getMaxConnections() {
    return maxConnections;
  }

  public String getRegion() {
    return region;
  }

  public String getCustomSqsEndpoint() {
    return customSqsEndpoint;
  }

  public TlsContextFactory getTlsContext() {
    return tlsContext;
  }
}
