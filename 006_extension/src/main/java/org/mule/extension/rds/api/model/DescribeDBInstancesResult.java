/*
 * Serializable pair of a marker string and an instance list. Neither is given a default, so
 * getDbInstances returns null until it is set.
 */
package org.mule.extension.rds.api.model;

import java.io.Serializable;
import java.util.List;

/**
 * The DB instances found, all pages merged.
 */
public class DescribeDBInstancesResult implements Serializable {

  private static final long serialVersionUID = 1L;

  private String marker;
  /**
   * Java serialization succeeds only if the stored list and its elements are serializable at
   * runtime.
   */
  private List<DBInstance> dbInstances;

  public String getMarker() {
    return marker;
  }

  public void setMarker(String marker) {
    this.marker = marker;
  }

  public List<DBInstance> getDbInstances() {
    return dbInstances;
  }

  public void setDbInstances(List<DBInstance> dbInstances) {
    this.dbInstances = dbInstances;
  }
}
