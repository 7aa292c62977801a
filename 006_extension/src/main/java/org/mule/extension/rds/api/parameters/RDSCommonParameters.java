/*
 * Carries the user-set connection parameters for an Amazon RDS client: a connection cap, an
 * optional region endpoint, access and secret keys, and a flag for the default AWS credentials
 * provider chain. It fills the inherited clientBuilder slot with an RDSClientBuilder. setRegion
 * pushes a chosen region straight into that builder, so the builder must already be present before
 * a non-null region is set.
 */
package org.mule.extension.rds.api.parameters;

import com.amazonaws.services.rds.AmazonRDSClient;

import org.mule.extension.aws.commons.CommonParameters;
import org.mule.extension.rds.api.model.RegionEndpoint;
import org.mule.extension.rds.internal.provider.RDSClientBuilder;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

public class RDSCommonParameters extends CommonParameters<AmazonRDSClient> {

  /**
   * Falls back to 50 when the configuration leaves it out; because it is an Integer, the setter
   * can still make it null.
   */
  @Parameter
  @Optional(defaultValue = "50")
  private Integer maxConnections;

  /**
   * Optional, so it may stay null; setRegion forwards only non-null values to the builder.
   */
  @Optional
  @Parameter
  @DisplayName("Region Endpoint")
  private RegionEndpoint region;

  /**
   * Placement orders 12, 13 and 14 keep the key, the secret and the provider-chain flag together,
   * in that sequence, in the configuration form.
   */
  @Parameter
  @DisplayName("accessKey")
  @Placement(order = 12)
  String accessKey;

  @Parameter
  @DisplayName("secretKey")
  @Placement(order = 13)
  String secretKey;

  /**
   * This field is a primitive, so an omitted value reads as false.
   */
  @Parameter
  @DisplayName("Try Default AWSCredentials Provider Chain")
  @Placement(order = 14)
  @Optional
  boolean tryDefaultAWSCredentialsProviderChain;

  @Override
  protected void setClientBuilder() {
    // Creates the builder that setRegion later writes the region into, so setRegion relies on this
    // having run first.
    this.clientBuilder = new RDSClientBuilder();
  }

  /**
   * Get maximum connections
   *
   * @return maximum connections
   */
  public Integer getMaxConnections() {
    return maxConnections;
  }

  /**
   * Set max connections
   *
   * @param maxConnections
   *          maximum connections
   */
  public void setMaxConnections(Integer maxConnections) {
    this.maxConnections = maxConnections;
  }

  /**
   * Get the region of the amazon service
   *
   * @return region
   */
  public RegionEndpoint getRegion() {
    return region;
  }

  /**
   * Set amazon service region
   *
   * @param region
   *          to set
   */
  public void setRegion(RegionEndpoint region) {
    this.region = region;
    // A null region leaves the builder's region as it was instead of clearing it.
    if (region != null) {
      this.clientBuilder.setConfigRegion(region.getRegion());
    }
  }



  @Override
  protected String getDefaultRegion() {
    // Returns the region string held by the USEAST1 constant, not the constant itself.
    return RegionEndpoint.USEAST1.getRegion();
  }


  public String getAccessKey() {
    return accessKey;
  }

  public void setAccessKey(String accessKey) {
    this.accessKey = accessKey;
  }

  public String getSecretKey() {
    return secretKey;
  }

  public void setSecretKey(String secretKey) {
    this.secretKey = secretKey;
  }

  public boolean isTryDefaultAWSCredentialsProviderChain() {
    return tryDefaultAWSCredentialsProviderChain;
  }

  public void setTryDefaultAWSCredentialsProviderChain(boolean tryDefaultAWSCredentialsProviderChain) {
    this.tryDefaultAWSCredentialsProviderChain = tryDefaultAWSCredentialsProviderChain;
  }
}
