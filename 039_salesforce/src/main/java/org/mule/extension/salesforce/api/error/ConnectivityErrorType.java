/*
 * Supplies one shared ErrorType, reached through CONNECTIVITY_ERROR_TYPE, with identifier
 * SALESFORCE-CONNECTION-ERROR, namespace SALESFORCE and no parent type.
 */
package org.mule.extension.salesforce.api.error;

import org.mule.runtime.api.message.ErrorType;

public class ConnectivityErrorType implements ErrorType {

  public static ConnectivityErrorType CONNECTIVITY_ERROR_TYPE = new ConnectivityErrorType();

  /**
   * The constructor is private, so the static field is the only instance this code creates.
   */
  private ConnectivityErrorType() {}

  @Override
  public String getIdentifier() {
    return "SALESFORCE-CONNECTION-ERROR";
  }

  @Override
  public String getNamespace() {
    return "SALESFORCE";
  }

  @Override
  public ErrorType getParentErrorType() {
    return null;
  }
}
