/*
 * Maps exceptions from bulk operations onto Mule error types by rethrowing the input and letting
 * ordered catch clauses choose. Async failures keep the error type they already carry, send and
 * session failures become ConnectionException, response failures become INVALID_RESPONSE, field
 * and request-data problems become INVALID_REQUEST_DATA, and anything else becomes UNKNOWN.
 */
package org.mule.extension.salesforce.internal.error;

import static org.mule.extension.salesforce.api.error.ConnectivityErrorType.CONNECTIVITY_ERROR_TYPE;
import static org.mule.extension.salesforce.api.error.SalesforceErrorType.INVALID_REQUEST_DATA;
import static org.mule.extension.salesforce.api.error.SalesforceErrorType.INVALID_RESPONSE;
import static org.mule.extension.salesforce.api.error.SalesforceErrorType.UNKNOWN;

import org.mule.extension.salesforce.internal.service.exception.AsyncException;
import org.mule.extension.salesforce.internal.service.exception.InvalidFieldException;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSessionException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.exception.ExceptionHandler;

public class BulkExceptionHandler extends ExceptionHandler {

  @Override
  public Exception enrichException(Exception exception) {

    try {

      // Each catch is tested in order, so an exception that matches two clauses takes the first
      // one.
      throw exception;

    } catch (AsyncException e) {
      // The error type comes from the exception itself rather than from a fixed constant, so each
      // async failure keeps its own classification.
      return new ModuleException(e.getMessage(), e.getErrorType(), e);
    } catch (UnableToSendRequestException | InvalidSessionException e) {
      return new ConnectionException(e.getMessage(), e, CONNECTIVITY_ERROR_TYPE);
    } catch (UnableToRetrieveResponseException e) {
      return new ModuleException(e.getMessage(), INVALID_RESPONSE, e);
    } catch (InvalidFieldException | InvalidRequestDataException e) {
      return new ModuleException(e.getMessage(), INVALID_REQUEST_DATA, e);
    } catch (Exception e) {
      return new ModuleException(e.getMessage(), UNKNOWN, e);
    }

  }

}
