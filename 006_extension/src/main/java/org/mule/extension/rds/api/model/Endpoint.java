/*
 * Serializable bean of an address, a port and a hosted zone id, all null until set.
 */
package org.mule.extension.rds.api.model;

import java.io.Serializable;

/**
 * Where a DB instance listens.
 */
public class Endpoint implements Serializable {

  private static final long serialVersionUID = 1L;

  private String address;
  /**
   * Boxed, so an unset port is null rather than 0, and unboxing it without a check throws
   * NullPointerException.
   */
  private Integer port;
  private String hostedZoneId;

  public String getAddress() {
    return address;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public Integer getPort() {
    return port;
  }

  public void setPort(Integer port) {
    this.port = port;
  }

  public String getHostedZoneId() {
    return hostedZoneId;
  }

  public void setHostedZoneId(String hostedZoneId) {
    this.hostedZoneId = hostedZoneId;
  }
}
