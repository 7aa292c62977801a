/*
 * Parameter group the Mule SDK fills from the connection configuration: credentials, region,
 * timeouts and TLS, with declared defaults applied when a value is left out. Callers can only read
 * the values, through the getters.
 */
package org.mule.extension.aws.commons.internal.connection.provider.parameter;

import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Password;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.annotation.values.OfValues;

/**
 * Connection settings shared by the AWS connection providers. The region is a RegionEndpoint
 * constant name; connect() maps it to the region id.
 */
public class CommonParameters {

  @Parameter
  @Optional
  @DisplayName("Access Key")
  @Placement(order = 1)
  private String accessKey;

  @Parameter
  @Optional
  @Password
  @DisplayName("Secret Key")
  @Placement(order = 2)
  private String secretKey;

  /**
   * A primitive boolean with a default of false, so it is never null.
   */
  @Parameter
  @Optional(defaultValue = "false")
  @DisplayName("Try Default AWS Credentials Provider Chain")
  @Placement(order = 3)
  @Summary("Use the default credentials chain instead of the access and secret key.")
  private boolean tryDefaultAWSCredentialsProviderChain;

  /**
   * Holds a RegionEndpoint constant name such as US_EAST_1, not a region id such as us-east-1. The
   * offered choices come from RegionValuesProvider.
   */
  @Parameter
  @Optional(defaultValue = "US_EAST_1")
  @OfValues(RegionValuesProvider.class)
  @DisplayName("Region Endpoint")
  @Placement(order = 4)
  private String region;

  /**
   * Both timeouts are primitive ints that default to 50000, so an unset value never reaches a
   * getter as null or zero.
   */
  @Parameter
  @Optional(defaultValue = "50000")
  @DisplayName("Connection Timeout")
  @Placement(tab = Placement.ADVANCED_TAB, order = 1)
  private int connectionTimeout;

  @Parameter
  @Optional(defaultValue = "50000")
  @DisplayName("Socket Timeout")
  @Placement(tab = Placement.ADVANCED_TAB, order = 2)
  private int socketTimeout;

  /**
   * Null when no TLS configuration is given.
   */
  @Parameter
  @Optional
  @DisplayName("TLS Configuration")
  @Placement(tab = "Security")
  private TlsContextFactory tlsContext;

  public String getAccessKey() {
    return accessKey;
  }

  public String getSecretKey() {
    return secretKey;
  }

  public boolean isTryDefaultAWSCredentialsProviderChain() {
    return tryDefaultAWSCredentialsProviderChain;
  }

  public String getRegion() {
    return region;
  }

  public int getConnectionTimeout() {
    return connectionTimeout;
  }

  public int getSocketTimeout() {
    return socketTimeout;
  }

  public TlsContextFactory getTlsContext() {
    return tlsContext;
  }
}
