/*
 * Holds one error reported by Salesforce, with its message, its status code and the names of the
 * fields involved, as a serializable bean. Within this package the simple name Error means this
 * class rather than java.lang.Error.
 */
package org.mule.extension.salesforce.api;

import java.io.Serializable;
import java.util.List;

/**
 * An error that Salesforce reported.
 */
public class Error implements Serializable {

  /**
   * The setter stores the list reference as given; null until set.
   */
  private List<String> fields;
  private String message;
  private String statusCode;

  public List<String> getFields() {
    return fields;
  }

  public void setFields(List<String> fields) {
    this.fields = fields;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getStatusCode() {
    return statusCode;
  }

  public void setStatusCode(String statusCode) {
    this.statusCode = statusCode;
  }
}
