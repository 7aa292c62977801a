/*
 * Serializable bean of four strings for one domain membership, each null until set and stored
 * without checks.
 */
package org.mule.extension.rds.api.model;

import java.io.Serializable;

/**
 * An Active Directory domain an instance belongs to.
 */
public class DomainMembership implements Serializable {

  /**
   * Kept at 1L so serialized instances stay readable; changing it makes older ones fail with
   * InvalidClassException.
   */
  private static final long serialVersionUID = 1L;

  private String domain;
  private String status;
  private String fqdn;
  private String iamRoleName;

  public String getDomain() {
    return domain;
  }

  public void setDomain(String domain) {
    this.domain = domain;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getFqdn() {
    return fqdn;
  }

  public void setFqdn(String fqdn) {
    this.fqdn = fqdn;
  }

  public String getIamRoleName() {
    return iamRoleName;
  }

  public void setIamRoleName(String iamRoleName) {
    this.iamRoleName = iamRoleName;
  }
}
