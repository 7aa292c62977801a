/*
 * Converts a SoapCallException whose cause is a JAX-WS ServerSOAPFaultException into a
 * ModuleException. The fault's message is tested for token expiration first. The fault code then
 * picks CONNECTIVITY for an invalid session and INVALID_REQUEST_DATA for anything else. Exceptions
 * without such a cause become UNKNOWN.
 */
package org.mule.extension.salesforce.internal.service.exception.handlers;

import com.sforce.soap.partner.fault.FaultCode;
import com.sforce.ws.ConnectionException;
import com.sun.xml.ws.fault.ServerSOAPFaultException;

import org.apache.commons.lang3.StringUtils;
import org.mule.extension.salesforce.internal.datasense.wsdlinvoker.runtime.SoapCallException;
import org.mule.extension.salesforce.internal.error.SalesforceErrorType;
import org.mule.extension.salesforce.internal.service.exception.ExceptionMessages;
import org.mule.runtime.core.api.util.ExceptionHandler;
import org.mule.runtime.extension.api.connectivity.oauth.AccessTokenExpiredException;
import org.mule.runtime.extension.api.exception.ModuleException;

public class SoapCallExceptionHandler implements ExceptionHandler<ModuleException, SoapCallException> {

  /**
   * When this is null, expiration messages are not turned into AccessTokenExpiredException.
   */
  private String resourceOwnerId;

  public SoapCallExceptionHandler(String resourceOwnerId) {
    this.resourceOwnerId = resourceOwnerId;
  }

  @Override
  public ModuleException handle(Exception exception) {
    ModuleException e;

    if (exception.getCause() instanceof ServerSOAPFaultException) {
      // The text comes from the SOAP fault cause rather than from the wrapper, and both
      // ModuleException branches below reuse it.
      final String exceptionMessage = exception.getCause().getMessage();
      if (ExceptionMessages.relatesToTokenExpiration(exceptionMessage) && resourceOwnerId != null) {
        throw new AccessTokenExpiredException(resourceOwnerId);
      }

      // The local part of the SOAP fault's code is used as the fault code. It must equal the invalid-session code
      // exactly, after a leading "fns:" is stripped from that code, e.g. "fns:X" becomes "X".
      final String faultCode =
          ((ServerSOAPFaultException) exception.getCause()).getFault().getFaultCodeAsQName().getLocalPart();
      if (StringUtils.removeStart(FaultCode.INVALID_SESSION_ID.toString(), "fns:").equals(faultCode)) {
        // The ConnectionException is built from the wrapper's message, while the ModuleException
        // uses the fault's message.
        e = new ModuleException(exceptionMessage, SalesforceErrorType.CONNECTIVITY,
                                new ConnectionException(exception.getMessage()));
      } else {
        // The fault code is appended to the text, so message m with code C gives "m ErrorCode C",
        // and the wrapper is kept as the cause.
        e = new ModuleException(exceptionMessage + " ErrorCode " + faultCode, SalesforceErrorType.INVALID_REQUEST_DATA,
                                exception);
      }
    } else {
      e = new ModuleException(exception.getMessage(), SalesforceErrorType.UNKNOWN, exception);
    }

    return e;
  }
}
