/*
 * Serializable name-and-status pair for one option group, both null until set, with neither string
 * validated.
 */
package org.mule.extension.rds.api.model;

import java.io.Serializable;

/**
 * An option group of an instance and its status.
 */
public class OptionGroupMembership implements Serializable {

  private static final long serialVersionUID = 1L;

  private String optionGroupName;
  private String status;

  public String getOptionGroupName() {
    return optionGroupName;
  }

  public void setOptionGroupName(String optionGroupName) {
    this.optionGroupName = optionGroupName;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }
}
