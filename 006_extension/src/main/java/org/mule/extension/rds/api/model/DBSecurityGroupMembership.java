/*
 * Serializable pair of a group name and a status string. Both are null until set, and any string
 * is kept as given, with no checks.
 */
package org.mule.extension.rds.api.model;

import java.io.Serializable;

/**
 * A DB security group of an instance and its status.
 */
public class DBSecurityGroupMembership implements Serializable {

  private static final long serialVersionUID = 1L;

  private String dbSecurityGroupName;
  private String status;

  public String getDbSecurityGroupName() {
    return dbSecurityGroupName;
  }

  public void setDbSecurityGroupName(String dbSecurityGroupName) {
    this.dbSecurityGroupName = dbSecurityGroupName;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }
}
