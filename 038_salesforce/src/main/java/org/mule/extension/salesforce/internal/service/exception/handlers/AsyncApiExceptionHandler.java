/*
 * Turns a failure from the Salesforce async (Bulk) API into a ModuleException with a
 * SalesforceErrorType. If the message reads as token expiration and a resource owner id is known,
 * AccessTokenExpiredException is thrown instead of returned. An invalid-session code becomes a
 * connectivity error, and other async codes are mapped through AsyncExceptionResolver. Any other
 * exception type is wrapped as UNKNOWN.
 */
package org.mule.extension.salesforce.internal.service.exception.handlers;

import com.sforce.async.AsyncApiException;
import com.sforce.async.AsyncExceptionCode;
import com.sforce.ws.ConnectionException;

import org.mule.extension.salesforce.internal.error.SalesforceErrorType;
import org.mule.extension.salesforce.internal.service.exception.ExceptionMessages;
import org.mule.extension.salesforce.internal.service.exception.resolver.AsyncExceptionResolver;
import org.mule.runtime.core.api.util.ExceptionHandler;
import org.mule.runtime.extension.api.connectivity.oauth.AccessTokenExpiredException;
import org.mule.runtime.extension.api.exception.ModuleException;

public class AsyncApiExceptionHandler implements ExceptionHandler<ModuleException, AsyncApiException> {

  /**
   * Identifies the OAuth resource owner. When it is null, token-expiration messages are not
   * escalated and fall through to the code checks.
   */
  private String resourceOwnerId;

  public AsyncApiExceptionHandler(String resourceOwnerId) {
    this.resourceOwnerId = resourceOwnerId;
  }

  @Override
  public ModuleException handle(Exception exception) {
    ModuleException e;

    if (exception instanceof AsyncApiException) {
      final String exceptionMessage = ((AsyncApiException) exception).getExceptionMessage();
      final AsyncExceptionCode exceptionCode = ((AsyncApiException) exception).getExceptionCode();
      if (ExceptionMessages.relatesToTokenExpiration(exceptionMessage) && resourceOwnerId != null) {
        throw new AccessTokenExpiredException(resourceOwnerId);
      } else if (AsyncExceptionCode.InvalidSessionId.equals(exceptionCode)) {
        e = new ModuleException(exceptionMessage, SalesforceErrorType.CONNECTIVITY,
                                new ConnectionException(exception.getMessage()));
      } else {
        // The raw code stays in the text, so code C with message m yields "ErrorCode: C||m", and
        // the original exception is kept as the cause.
        e = new ModuleException("ErrorCode: " + exceptionCode + "||" + exceptionMessage,
                                AsyncExceptionResolver.resolveAsyncErrorType(exceptionCode), exception);
      }
    } else {
      e = new ModuleException(exception.getMessage(), SalesforceErrorType.UNKNOWN, exception);
    }

    return e;
  }

}
