/*
 * A SalesforceException fixed to the INVALID_SESSION_ID status code and a constant message, used
 * when a connection check fails.
 */
package org.mule.extension.salesforce.internal.service.exception;

import static com.sforce.soap.partner.StatusCode.INVALID_SESSION_ID;

public class ConnectionValidationException extends SalesforceException {

  public ConnectionValidationException() {
    super(INVALID_SESSION_ID, "Invalid connection.");
  }
}
