/*
 * Maps a WSC SoapFaultException into a ModuleException. After the token-expiration check, the
 * string form of the fault code chooses between CONNECTIVITY for an invalid session and
 * INVALID_REQUEST_DATA for everything else. Other exception types become UNKNOWN, with the
 * original exception as the cause.
 */
package org.mule.extension.salesforce.internal.service.exception.handlers;

import com.sforce.soap.partner.fault.FaultCode;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.SoapFaultException;

import org.apache.commons.lang3.StringUtils;
import org.mule.extension.salesforce.internal.error.SalesforceErrorType;
import org.mule.extension.salesforce.internal.service.exception.ExceptionMessages;
import org.mule.runtime.core.api.util.ExceptionHandler;
import org.mule.runtime.extension.api.connectivity.oauth.AccessTokenExpiredException;
import org.mule.runtime.extension.api.exception.ModuleException;

public class SoapFaultExceptionHandler implements ExceptionHandler<ModuleException, SoapFaultException> {

  private String resourceOwnerId;

  public SoapFaultExceptionHandler(String resourceOwnerId) {
    this.resourceOwnerId = resourceOwnerId;
  }

  @Override
  public ModuleException handle(Exception exception) {
    final String exceptionMessage = exception.getMessage();
    ModuleException e;
    if (exception instanceof SoapFaultException) {
      if (ExceptionMessages.relatesToTokenExpiration(exceptionMessage) && resourceOwnerId != null) {
        throw new AccessTokenExpiredException(resourceOwnerId);
      }

      // The full string form of the fault code is compared with the invalid-session code stripped
      // of a leading "fns:". Only an exact match counts as a lost session.
      final String faultCode = ((SoapFaultException) exception).getFaultCode().toString();
      if (StringUtils.removeStart(FaultCode.INVALID_SESSION_ID.toString(), "fns:").equals(faultCode)) {
        e = new ModuleException(exceptionMessage, SalesforceErrorType.CONNECTIVITY,
                                new ConnectionException(exception.getMessage()));
      } else {
        // For faults other than a lost session, the code stays in the text, as in "m ErrorCode C",
        // and the original exception is kept as the cause.
        e = new ModuleException(exceptionMessage + " ErrorCode " + faultCode, SalesforceErrorType.INVALID_REQUEST_DATA,
                                exception);
      }
    } else {
      e = new ModuleException(exception.getMessage(), SalesforceErrorType.UNKNOWN, exception);
    }
    return e;
  }
}
