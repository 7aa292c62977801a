/*
 * Serializable bean of five strings for one subnet group. No constructor logic or checks run, so
 * each field is null until set, and any string, including an empty one, is kept as given.
 */
package org.mule.extension.rds.api.model;

import java.io.Serializable;

/**
 * The subnet group of an instance.
 */
public class DBSubnetGroup implements Serializable {

  /**
   * Fixed serial version; changing it stops earlier serialized instances from being read.
   */
  private static final long serialVersionUID = 1L;

  private String dbSubnetGroupName;
  private String dbSubnetGroupDescription;
  private String vpcId;
  private String subnetGroupStatus;
  private String dbSubnetGroupArn;

  public String getDbSubnetGroupName() {
    return dbSubnetGroupName;
  }

  public void setDbSubnetGroupName(String dbSubnetGroupName) {
    this.dbSubnetGroupName = dbSubnetGroupName;
  }

  public String getDbSubnetGroupDescription() {
    return dbSubnetGroupDescription;
  }

  public void setDbSubnetGroupDescription(String dbSubnetGroupDescription) {
    this.dbSubnetGroupDescription = dbSubnetGroupDescription;
  }

  public String getVpcId() {
    return vpcId;
  }

  public void setVpcId(String vpcId) {
    this.vpcId = vpcId;
  }

  public String getSubnetGroupStatus() {
    return subnetGroupStatus;
  }

  public void setSubnetGroupStatus(String subnetGroupStatus) {
    this.subnetGroupStatus = subnetGroupStatus;
  }

  public String getDbSubnetGroupArn() {
    return dbSubnetGroupArn;
  }

  public void setDbSubnetGroupArn(String dbSubnetGroupArn) {
    this.dbSubnetGroupArn = dbSubnetGroupArn;
  }
}
