/*
 * Reports the outcome of a change to one component as its full name, a success flag and a list of
 * errors. UpsertMetadataResult extends it with a created flag.
 */
package org.mule.extension.salesforce.api.metadata;

import java.io.Serializable;
import java.util.List;

import org.mule.extension.salesforce.api.core.Error;

/**
 * The result of a metadata change of one component.
 */
public class MetadataResult implements Serializable {

  private String fullName;
  /**
   * Being a primitive, it reads false until setSuccess runs.
   */
  private boolean success;
  private List<Error> errors;

  public String getFullName() {
    return fullName;
  }

  public void setFullName(String fullName) {
    this.fullName = fullName;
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
