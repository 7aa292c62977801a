/*
 * Holds a marker and a snapshot list. The setter keeps the caller's list rather than a copy, so
 * later changes to that list show through here.
 */
package org.mule.extension.rds.api.model;

import java.io.Serializable;
import java.util.List;

/**
 * The DB snapshots found, all pages merged.
 */
public class DescribeDBSnapshotsResult implements Serializable {

  private static final long serialVersionUID = 1L;

  private String marker;
  private List<DBSnapshot> dbSnapshots;

  public String getMarker() {
    return marker;
  }

  public void setMarker(String marker) {
    this.marker = marker;
  }

  public List<DBSnapshot> getDbSnapshots() {
    return dbSnapshots;
  }

  public void setDbSnapshots(List<DBSnapshot> dbSnapshots) {
    this.dbSnapshots = dbSnapshots;
  }
}
