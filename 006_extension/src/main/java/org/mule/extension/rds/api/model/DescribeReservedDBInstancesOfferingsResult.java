/*
 * Serializable marker plus offering list, each null until its setter runs.
 */
package org.mule.extension.rds.api.model;

import java.io.Serializable;
import java.util.List;

/**
 * The reserved DB instance offerings found, all pages merged.
 */
public class DescribeReservedDBInstancesOfferingsResult implements Serializable {

  private static final long serialVersionUID = 1L;

  private String marker;
  /**
   * Stored by reference: changes made to the caller's list after the setter call show here, and
   * serialization needs the list to be serializable.
   */
  private List<ReservedDBInstancesOffering> reservedDBInstancesOfferings;

  public String getMarker() {
    return marker;
  }

  public void setMarker(String marker) {
    this.marker = marker;
  }

  public List<ReservedDBInstancesOffering> getReservedDBInstancesOfferings() {
    return reservedDBInstancesOfferings;
  }

  public void setReservedDBInstancesOfferings(List<ReservedDBInstancesOffering> reservedDBInstancesOfferings) {
    this.reservedDBInstancesOfferings = reservedDBInstancesOfferings;
  }
}
