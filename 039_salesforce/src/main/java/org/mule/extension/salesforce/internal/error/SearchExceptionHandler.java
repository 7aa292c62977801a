/*
 * Maps exceptions from search operations onto Mule error types by rethrowing the input and taking
 * the first catch clause that matches. Send and session failures become ConnectionException with
 * the connectivity type, response failures become INVALID_RESPONSE, and every other exception
 * becomes UNKNOWN with its message and cause kept.
 */
package org.mule.extension.salesforce.internal.error;

import static org.mule.extension.salesforce.api.error.ConnectivityErrorType.CONNECTIVITY_ERROR_TYPE;
import static org.mule.extension.salesforce.api.error.SalesforceErrorType.INVALID_RESPONSE;
import static org.mule.extension.salesforce.api.error.SalesforceErrorType.UNKNOWN;

import org.mule.extension.salesforce.internal.service.exception.InvalidSessionException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.exception.ExceptionHandler;

public class SearchExceptionHandler extends ExceptionHandler {

  @Override
  public Exception enrichException(Exception exception) {

    try {

      // Rethrowing lets the catch clauses pick the mapping by runtime type; a null argument throws
      // NullPointerException and falls through to UNKNOWN.
      throw exception;

    } catch (UnableToSendRequestException | InvalidSessionException e) {
      return new ConnectionException(e.getMessage(), e, CONNECTIVITY_ERROR_TYPE);
    } catch (UnableToRetrieveResponseException e) {
      return new ModuleException(e.getMessage(), INVALID_RESPONSE, e);
    } catch (Exception e) {
      return new ModuleException(e.getMessage(), UNKNOWN, e);
    }

  }

}
