/*
 * Holds the outcome of a call as a success flag and a list of errors. Subclasses inherit both
 * fields and the getters and setters that go with them; errors stays null until setErrors is
 * called.
 */
package org.mule.extension.salesforce.api;

import java.util.List;

import org.mule.extension.salesforce.api.core.Error;

public abstract class AbstractResult {

  private boolean success;
  private List<Error> errors;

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
