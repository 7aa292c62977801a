/*
 * Maps an IOException to a ModuleException, with UNKNOWN as the default error type. A
 * token-expiration message escalates to AccessTokenExpiredException when an owner id is set. A
 * message that contains the partner API invalid-session code becomes a connectivity error wrapping
 * a ConnectionException.
 */
package org.mule.extension.salesforce.internal.service.exception.handlers;

import com.sforce.soap.partner.fault.ExceptionCode;
import com.sforce.ws.ConnectionException;

import java.io.IOException;

import org.mule.extension.salesforce.internal.error.SalesforceErrorType;
import org.mule.extension.salesforce.internal.service.exception.ExceptionMessages;
import org.mule.runtime.core.api.util.ExceptionHandler;
import org.mule.runtime.extension.api.connectivity.oauth.AccessTokenExpiredException;
import org.mule.runtime.extension.api.exception.ModuleException;

public class IOExceptionHandler implements ExceptionHandler<ModuleException, IOException> {

  private String resourceOwnerId;

  public IOExceptionHandler(String resourceOwnerId) {
    this.resourceOwnerId = resourceOwnerId;
  }

  @Override
  public ModuleException handle(Exception exception) {
    // The default is built first, so input that is not an IOException, and an IOException matching
    // neither check, both come back as UNKNOWN.
    ModuleException e = new ModuleException(exception.getMessage(), SalesforceErrorType.UNKNOWN, exception);
    final String exceptionMessage = exception.getMessage();
    if (exception instanceof IOException) {
      // The owner id is checked first, so the message test runs only when an owner exists.
      if (resourceOwnerId != null && ExceptionMessages.relatesToTokenExpiration(exceptionMessage)) {
        throw new AccessTokenExpiredException(resourceOwnerId);
      } else if (exceptionMessage != null && exceptionMessage.contains(ExceptionCode.INVALID_SESSION_ID.toString())) {
        e = new ModuleException(exceptionMessage, SalesforceErrorType.CONNECTIVITY, new ConnectionException(exceptionMessage));
      }
    }

    return e;
  }

}
