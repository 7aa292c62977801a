/*
 * Turns an exception from an HTTP or OData call into a ModuleException by searching its whole
 * cause chain for known types. An OData error with code "401" notifies the connection and is
 * thrown as CONNECTIVITY. A socket or concurrent timeout is returned as TIMEOUT, and anything else
 * is returned as OPERATION_FAILED.
 */
package org.mule.extension.microsoftdynamics365.internal.error.exception.handlers;

import java.net.SocketTimeoutException;
import java.util.Optional;
import java.util.concurrent.TimeoutException;

import org.apache.olingo.client.api.communication.ODataClientErrorException;
import org.mule.extension.microsoftdynamics365.internal.connection.Dynamics365Connection;
import org.mule.extension.microsoftdynamics365.internal.error.Dynamics365ErrorType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.core.api.util.ExceptionUtils;
import org.mule.runtime.core.api.util.StringUtils;
import org.mule.runtime.extension.api.exception.ModuleException;

public class HttpClientExceptionHandler {


  public ModuleException handle(Exception exception, Dynamics365Connection connection) {

    String exceptionMessage = exception.getMessage();


    Optional<ODataClientErrorException> extractedException = ExceptionUtils.extractOfType(exception, ODataClientErrorException.class);
    if (extractedException.isPresent()) {
      ODataClientErrorException cause = extractedException.get();

      // The check reads the OData error code string, not the HTTP status. A missing ODataError or
      // any other code falls through to OPERATION_FAILED, and the timeout check is skipped.
      if (cause.getODataError() != null && "401".equals(cause.getODataError().getCode())) {
        connection.onAccessTokenExpiredException();
        // This case throws instead of returning, so the exception leaves handle directly rather
        // than through the caller.
        throw new ModuleException(Dynamics365ErrorType.CONNECTIVITY, new ConnectionException(exception));
      }
    } else if (ExceptionUtils.extractOfType(exception, SocketTimeoutException.class).isPresent() ||
                    ExceptionUtils.extractOfType(exception, TimeoutException.class).isPresent()) {
      // A blank message falls back to a fixed text, and the original exception stays attached as
      // the cause.
      return new ModuleException(StringUtils.isBlank(exceptionMessage) ? "Timeout error occurred!" : exception.getMessage(), Dynamics365ErrorType.TIMEOUT, exception);
    }
    return new ModuleException(StringUtils.isBlank(exceptionMessage) ? "Unknown error occurred!" : exceptionMessage, Dynamics365ErrorType.OPERATION_FAILED , exception);
  }

}
