/*
 * Maps exceptions from Apex operations onto Mule error types. Rethrowing the input lets the catch
 * clauses pick the mapping by runtime type, with the first match winning. Send and session
 * failures become ConnectionException, response failures become INVALID_RESPONSE, other
 * SalesforceException cases become INVALID_STRUCTURE_FOR_INPUT_DATA, and everything else becomes
 * UNKNOWN.
 */
package org.mule.extension.salesforce.internal.error;

import static org.mule.extension.salesforce.api.error.ConnectivityErrorType.CONNECTIVITY_ERROR_TYPE;
import static org.mule.extension.salesforce.api.error.SalesforceErrorType.INVALID_RESPONSE;
import static org.mule.extension.salesforce.api.error.SalesforceErrorType.INVALID_STRUCTURE_FOR_INPUT_DATA;
import static org.mule.extension.salesforce.api.error.SalesforceErrorType.UNKNOWN;

import org.mule.extension.salesforce.internal.service.exception.InvalidSessionException;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.exception.ExceptionHandler;

public class ApexExceptionHandler extends ExceptionHandler {

  @Override
  public Exception enrichException(Exception exception) {

    try {

      // Rethrowing sends control to the first matching catch; a null argument throws
      // NullPointerException, which ends up as UNKNOWN with a null message.
      throw exception;

    } catch (UnableToSendRequestException | InvalidSessionException e) {
      return new ConnectionException(e.getMessage(), e, CONNECTIVITY_ERROR_TYPE);
    } catch (UnableToRetrieveResponseException e) {
      return new ModuleException(e.getMessage(), INVALID_RESPONSE, e);
    } catch (SalesforceException e) {
      // The metadata handler catches SalesforceException before the send, session and response
      // exceptions, which Java allows only if they are not its subtypes, so only other
      // SalesforceException subtypes reach this clause.
      return new ModuleException(e.getMessage(), INVALID_STRUCTURE_FOR_INPUT_DATA, e);
    } catch (Exception e) {
      return new ModuleException(e.getMessage(), UNKNOWN, e);
    }

  }

}
