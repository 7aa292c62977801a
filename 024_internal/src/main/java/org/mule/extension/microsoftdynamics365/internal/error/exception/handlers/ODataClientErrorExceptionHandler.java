/*
 * Maps an OData client error to a ModuleException by HTTP status code. A 401 notifies the
 * connection and yields CONNECTIVITY, 403 and 404 get their own exception types, and any other
 * code becomes OPERATION_FAILED. The result is returned, not thrown, so the caller decides when to
 * throw it.
 */
package org.mule.extension.microsoftdynamics365.internal.error.exception.handlers;

import org.apache.http.HttpStatus;
import org.apache.olingo.client.api.communication.ODataClientErrorException;
import org.mule.extension.microsoftdynamics365.internal.connection.Dynamics365Connection;
import org.mule.extension.microsoftdynamics365.internal.error.Dynamics365ErrorType;
import org.mule.extension.microsoftdynamics365.internal.error.exception.EntityNotFoundException;
import org.mule.extension.microsoftdynamics365.internal.error.exception.ForbiddenException;
import org.mule.extension.microsoftdynamics365.internal.error.exception.OperationFailedException;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.exception.ModuleException;

public class ODataClientErrorExceptionHandler {

  public ModuleException handle(ODataClientErrorException exception, Dynamics365Connection connection) {

    // This reads the HTTP status line, whereas HttpClientExceptionHandler reads the OData error
    // code. For example, a 500 takes the default branch and keeps the exception's own message when
    // it has one.
    switch (exception.getStatusLine().getStatusCode()) {
      case HttpStatus.SC_UNAUTHORIZED :
        connection.onAccessTokenExpiredException();
        return new ModuleException(Dynamics365ErrorType.CONNECTIVITY, new ConnectionException(exception));

      case HttpStatus.SC_FORBIDDEN :
        return new ForbiddenException(exception);

      case HttpStatus.SC_NOT_FOUND :
        return new EntityNotFoundException(exception);

      default :
        return new OperationFailedException(exception);
    }
  }
}
