/*
 * Translates Salesforce partner API faults and WSC connection failures into ModuleException
 * instances by branching on the concrete exception type. An UnexpectedErrorFault can escalate to
 * AccessTokenExpiredException or map an invalid-session code to CONNECTIVITY. Both password faults
 * become INVALID_REQUEST_DATA. A WSC ConnectionException is thrown as a connectivity error rather
 * than returned, and anything else is UNKNOWN.
 */
package org.mule.extension.salesforce.internal.service.exception.handlers;

import com.sforce.soap.partner.fault.ExceptionCode;
import com.sforce.soap.partner.fault.InvalidNewPasswordFault;
import com.sforce.soap.partner.fault.InvalidOldPasswordFault;
import com.sforce.soap.partner.fault.UnexpectedErrorFault;

import org.mule.extension.salesforce.internal.error.SalesforceErrorType;
import org.mule.extension.salesforce.internal.service.exception.ExceptionMessages;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.core.api.util.ExceptionHandler;
import org.mule.runtime.extension.api.connectivity.oauth.AccessTokenExpiredException;
import org.mule.runtime.extension.api.exception.ModuleException;

public class UnexpectedErrorFaultHandler implements ExceptionHandler<ModuleException, UnexpectedErrorFault> {

  private String resourceOwnerId;

  public UnexpectedErrorFaultHandler(String resourceOwnerId) {
    this.resourceOwnerId = resourceOwnerId;
  }

  @Override
  public ModuleException handle(Exception exception) {
    ModuleException e;

    if (exception instanceof UnexpectedErrorFault) {
      final String exceptionMessage = ((UnexpectedErrorFault) exception).getExceptionMessage();
      final ExceptionCode exceptionCode = ((UnexpectedErrorFault) exception).getExceptionCode();

      // Expiration is tested on the fault's own exception message and escalates only when an owner
      // id exists.
      if (ExceptionMessages.relatesToTokenExpiration(exceptionMessage) && resourceOwnerId != null) {
        throw new AccessTokenExpiredException(resourceOwnerId);
      } else if (ExceptionCode.INVALID_SESSION_ID.equals(exceptionCode)) {
        // The wrapped ConnectionException is the Mule runtime class imported here, built from the
        // standard exception message rather than from the fault's message.
        e = new ModuleException(exceptionMessage, SalesforceErrorType.CONNECTIVITY,
                                new ConnectionException(exception.getMessage()));
      } else {
        // Unlike the connectivity branch, these INVALID_REQUEST_DATA errors are created without a
        // cause, so only the code and the fault message survive.
        e = new ModuleException("ErrorCode: " + exceptionCode + exceptionMessage, SalesforceErrorType.INVALID_REQUEST_DATA);
      }
    } else if (exception instanceof InvalidNewPasswordFault) {
      final String exceptionMessage = ((InvalidNewPasswordFault) exception).getExceptionMessage();
      final ExceptionCode exceptionCode = ((InvalidNewPasswordFault) exception).getExceptionCode();

      e = new ModuleException("ErrorCode: " + exceptionCode + exceptionMessage, SalesforceErrorType.INVALID_REQUEST_DATA);
    } else if (exception instanceof InvalidOldPasswordFault) {
      final String exceptionMessage = ((InvalidOldPasswordFault) exception).getExceptionMessage();
      final ExceptionCode exceptionCode = ((InvalidOldPasswordFault) exception).getExceptionCode();

      e = new ModuleException("ErrorCode: " + exceptionCode + exceptionMessage, SalesforceErrorType.INVALID_REQUEST_DATA);
    } else if (exception instanceof com.sforce.ws.ConnectionException) {
      if (ExceptionMessages.relatesToTokenExpiration(exception.getMessage()) && resourceOwnerId != null) {
        throw new AccessTokenExpiredException(resourceOwnerId);
      }

      // This ModuleException is thrown, not returned. Its cause is a new WSC ConnectionException
      // that carries only the message, so the original exception is not attached.
      throw new ModuleException(exception.getMessage(), SalesforceErrorType.CONNECTIVITY,
                                new com.sforce.ws.ConnectionException(exception.getMessage()));
    } else {
      e = new ModuleException(exception.getMessage(), SalesforceErrorType.UNKNOWN, exception);
    }

    return e;
  }

}
