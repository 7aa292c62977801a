/*
 * Serializable marker plus reserved-instance list, both null until set and stored without copying.
 */
package org.mule.extension.rds.api.model;

import java.io.Serializable;
import java.util.List;

/**
 * The reserved DB instances found, all pages merged.
 */
public class DescribeReservedDBInstancesResult implements Serializable {

  /**
   * Fixed serial version; changing it stops older serialized instances from being read.
   */
  private static final long serialVersionUID = 1L;

  private String marker;
  private List<ReservedDBInstance> reservedDBInstances;

  public String getMarker() {
    return marker;
  }

  public void setMarker(String marker) {
    this.marker = marker;
  }

  public List<ReservedDBInstance> getReservedDBInstances() {
    return reservedDBInstances;
  }

  public void setReservedDBInstances(List<ReservedDBInstance> reservedDBInstances) {
    this.reservedDBInstances = reservedDBInstances;
  }
}
