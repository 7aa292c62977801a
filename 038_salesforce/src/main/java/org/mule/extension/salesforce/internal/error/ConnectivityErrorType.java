/*
 * A connection-failure error type in the SALESFORCE namespace, reachable only through the static
 * instance because the constructor is private.
 */
package org.mule.extension.salesforce.internal.error;

import org.mule.runtime.api.message.ErrorType;

public class ConnectivityErrorType implements ErrorType {

  public static ConnectivityErrorType CONNECTIVITY_ERROR_TYPE = new ConnectivityErrorType();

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
  public ErrorType getParentErrorType() { return null; }

}
