/*
 * Pairs one grantee with one permission in a serializable bean whose two fields stay null until
 * their setters are called.
 */
package org.mule.extension.s3.api.model;

import java.io.Serializable;

/**
 * A permission given to a grantee.
 */
public class Grant implements Serializable {

  private static final long serialVersionUID = 1L;

  private Grantee grantee;
  private Permission permission;

  public Grant() {}

  public Grantee getGrantee() {
    return grantee;
  }

  public void setGrantee(Grantee grantee) {
    this.grantee = grantee;
  }

  public Permission getPermission() {
    return permission;
  }

  public void setPermission(Permission permission) {
    this.permission = permission;
  }
}
