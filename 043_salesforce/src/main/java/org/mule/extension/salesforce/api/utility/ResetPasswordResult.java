package org.mule.extension.salesforce.api.utility;

import java.io.Serializable;

/**
 * The new password that a reset gave.
 */
public class ResetPasswordResult implements Serializable {

  private String password;

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }
}
