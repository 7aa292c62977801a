/*
 * Serializable pair of a VPC security group id and its status, filled by
 * RDSModelFactory.wrapDBInstance with one object per membership the SDK reports for an instance.
 */
package org.mule.extension.rds.api.model;

import java.io.Serializable;

/**
 * A VPC security group of an instance and its status.
 */
public class VpcSecurityGroupMembership implements Serializable {

  private static final long serialVersionUID = 1L;

  private String vpcSecurityGroupId;
  private String status;

  public String getVpcSecurityGroupId() {
    return vpcSecurityGroupId;
  }

  public void setVpcSecurityGroupId(String vpcSecurityGroupId) {
    this.vpcSecurityGroupId = vpcSecurityGroupId;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }
}
