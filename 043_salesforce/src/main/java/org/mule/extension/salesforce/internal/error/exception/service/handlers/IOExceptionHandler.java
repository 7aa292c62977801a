/*
 * Translates an IOException from a REST call into a ModuleException, using the resource owner id
 * and HTTP status fixed at construction. The checks run in order and the first match wins. Token
 * expiry throws AccessTokenExpiredException instead of returning, an INVALID_SESSION_ID message
 * gives CONNECTIVITY, and a missing status gives CONNECTIVITY. Any other case is chosen by the
 * status code.
 */
package org.mule.extension.salesforce.internal.error.exception.service.handlers;

import static org.mule.extension.salesforce.internal.error.SalesforceErrorType.CONNECTIVITY;
import static org.mule.extension.salesforce.internal.error.SalesforceErrorType.INVALID_INPUT;
import static org.mule.extension.salesforce.internal.error.SalesforceErrorType.INVALID_RESPONSE;
import static org.mule.extension.salesforce.internal.error.SalesforceErrorType.LIMIT_EXCEEDED;
import static org.mule.extension.salesforce.internal.error.SalesforceErrorType.NOT_FOUND;
import static org.mule.extension.salesforce.internal.error.SalesforceErrorType.TIMEOUT;
import static org.mule.extension.salesforce.internal.error.SalesforceErrorType.UNKNOWN;
import static org.mule.extension.salesforce.internal.error.exception.service.ExceptionMessages.relatesToTokenExpiration;

import java.io.IOException;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.connectivity.oauth.AccessTokenExpiredException;
import org.mule.runtime.extension.api.exception.ModuleException;

import com.sforce.soap.partner.fault.ExceptionCode;

/**
 * Turns a failed REST call into the connector's error: an expired OAuth token asks the runtime for a new one, an invalid session
 * is a connectivity error, and otherwise the HTTP status tells the type (none when the request could not be sent).
 */
public class IOExceptionHandler {

  /**
   * OAuth resource owner id; when it is null the token-expiry check is skipped.
   */
  private final String resourceOwnerId;
  /**
   * HTTP status of the failed response, or null when the request got no response.
   */
  private final Integer statusCode;

  public IOExceptionHandler(String resourceOwnerId, Integer statusCode) {
    this.resourceOwnerId = resourceOwnerId;
    this.statusCode = statusCode;
  }

  public ModuleException handle(IOException exception) {
    final String exceptionMessage = exception.getMessage();
    // Throwing lets the runtime obtain a new token; relatesToTokenExpiration judges only the
    // message text.
    if (resourceOwnerId != null && relatesToTokenExpiration(exceptionMessage)) {
      throw new AccessTokenExpiredException(resourceOwnerId);
    }
    // Runs before the status switch, so an invalid session is CONNECTIVITY whatever the status;
    // the wrapped ConnectionException carries no cause.
    if (exceptionMessage != null && exceptionMessage.contains(ExceptionCode.INVALID_SESSION_ID.toString())) {
      return new ModuleException(exceptionMessage, CONNECTIVITY, new ConnectionException(exceptionMessage));
    }
    if (statusCode == null) {
      return new ModuleException(exceptionMessage, CONNECTIVITY, new ConnectionException(exceptionMessage, exception));
    }
    // statusCode is non-null here, so unboxing it cannot throw.
    switch (statusCode) {
      case 400:
        return new ModuleException(exceptionMessage, INVALID_INPUT, exception);
      case 401:
        return new ModuleException(exceptionMessage, CONNECTIVITY, new ConnectionException(exceptionMessage, exception));
      case 404:
        return new ModuleException(exceptionMessage, NOT_FOUND, exception);
      case 408:
      case 504:
        return new ModuleException(exceptionMessage, TIMEOUT, exception);
      case 403:
      case 429:
        return new ModuleException(exceptionMessage, LIMIT_EXCEEDED, exception);
      default:
        // Any other code at 500 or above, such as 500 or 503, gives INVALID_RESPONSE, and any
        // below 500, such as 409, gives UNKNOWN; 504 is caught earlier as TIMEOUT.
        return new ModuleException(exceptionMessage, statusCode >= 500 ? INVALID_RESPONSE : UNKNOWN, exception);
    }
  }
}
