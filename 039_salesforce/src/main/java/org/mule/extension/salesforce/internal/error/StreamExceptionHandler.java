/*
 * Maps exceptions from streaming operations onto Mule error types by rethrowing the input and
 * taking the first catch clause that matches. Invalid request data becomes INVALID_REQUEST_DATA
 * without an error code, I/O failures become UNKNOWN, send and session failures become
 * ConnectionException, response failures become INVALID_RESPONSE, and the rest become UNKNOWN.
 */
package org.mule.extension.salesforce.internal.error;

import static org.mule.extension.salesforce.api.error.ConnectivityErrorType.CONNECTIVITY_ERROR_TYPE;
import static org.mule.extension.salesforce.api.error.SalesforceErrorType.INVALID_REQUEST_DATA;
import static org.mule.extension.salesforce.api.error.SalesforceErrorType.INVALID_RESPONSE;
import static org.mule.extension.salesforce.api.error.SalesforceErrorType.UNKNOWN;

import java.io.IOException;

import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSessionException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.exception.ExceptionHandler;

public class StreamExceptionHandler extends ExceptionHandler {

  @Override
  public Exception enrichException(Exception exception) {

    try {

      throw exception;

    } catch (InvalidRequestDataException e) {
      return new ModuleException(e.getMessage(), INVALID_REQUEST_DATA, e);
    } catch (IOException e) {
      // Because IOException is caught here first, Java requires that the send, session and
      // response exceptions below are not IOException subtypes.
      return new ModuleException(e.getMessage(), UNKNOWN, e);
    } catch (UnableToSendRequestException | InvalidSessionException e) {
      return new ConnectionException(e.getMessage(), e, CONNECTIVITY_ERROR_TYPE);
    } catch (UnableToRetrieveResponseException e) {
      return new ModuleException(e.getMessage(), INVALID_RESPONSE, e);
    } catch (Exception e) {
      // Any exception with no clause above, including NullPointerException from a null argument,
      // becomes UNKNOWN with its message and cause.
      return new ModuleException(e.getMessage(), UNKNOWN, e);
    }

  }

}
