package org.mule.extension.salesforce.api.core;

import java.util.List;
import java.io.Serializable;

/**
 * The result of a write of one record: its id, whether it succeeded, and the errors when not.
 */
public class Result implements Serializable {

  private String id;
  private boolean success;
  private List<Error> errors;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public boolean isSuccess() {
    return success;
  }

  public void setSuccess(boolean success) {
    this.success = success;
  }

  public List<Error> getErrors() {
    return errors;
  }

  public void setErrors(List<Error> errors) {
    this.errors = errors;
  }
}
