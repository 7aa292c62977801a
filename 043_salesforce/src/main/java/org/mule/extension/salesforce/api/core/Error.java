/*
 * Carries one error as mutable state filled through setters, and renders its status code, message
 * and field list on one line for logs.
 */
package org.mule.extension.salesforce.api.core;

import java.util.List;
import java.io.Serializable;

/**
 * An error that Salesforce reported for one record.
 */
public class Error implements Serializable {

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

  @Override
  public String toString() {
    // Null parts print as "null". With a standard list, code X, message m and fields [a, b] give
    // Error{statusCode=X, message=m, fields=[a, b]}.
    return "Error{statusCode=" + statusCode + ", message=" + message + ", fields=" + fields + "}";
  }
}
