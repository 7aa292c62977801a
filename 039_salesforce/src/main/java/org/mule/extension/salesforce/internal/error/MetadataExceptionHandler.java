/*
 * Maps exceptions from metadata operations onto Mule error types by rethrowing the input and
 * taking the first catch clause that matches. Async requests still running become ASYNC, invalid
 * objects and request data become INVALID_REQUEST_DATA with the error code appended for the
 * latter, and reflection failures and other Salesforce errors become UNKNOWN. Send and session
 * failures become ConnectionException, and response failures become INVALID_RESPONSE.
 */
package org.mule.extension.salesforce.internal.error;

import static org.mule.extension.salesforce.api.error.ConnectivityErrorType.CONNECTIVITY_ERROR_TYPE;
import static org.mule.extension.salesforce.api.error.SalesforceErrorType.ASYNC;
import static org.mule.extension.salesforce.api.error.SalesforceErrorType.INVALID_REQUEST_DATA;
import static org.mule.extension.salesforce.api.error.SalesforceErrorType.INVALID_RESPONSE;
import static org.mule.extension.salesforce.api.error.SalesforceErrorType.UNKNOWN;

import java.lang.reflect.InvocationTargetException;

import org.mule.extension.salesforce.internal.service.exception.AsyncRequestSentButNotFinished;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSObjectException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSessionException;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.exception.ExceptionHandler;

public class MetadataExceptionHandler extends ExceptionHandler {

  @Override
  public Exception enrichException(Exception exception) {

    try {

      throw exception;

    } catch (AsyncRequestSentButNotFinished e) {
      // Placed first so an async request that has been sent but has not finished is reported as
      // ASYNC before any broader clause can claim it.
      return new ModuleException(e.getMessage(), ASYNC, e);
    } catch (InvalidSObjectException e) {
      return new ModuleException(e.getMessage(), INVALID_REQUEST_DATA, e);
    } catch (InvalidRequestDataException e) {
      return new ModuleException(e.getMessage() + " ErrorCode: " + e.getErrorCode(), INVALID_REQUEST_DATA, e);
    } catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException | SalesforceException e) {
      return new ModuleException(e.getMessage(), UNKNOWN, e);
    } catch (UnableToSendRequestException | InvalidSessionException e) {
      return new ConnectionException(e.getMessage(), e, CONNECTIVITY_ERROR_TYPE);
    } catch (UnableToRetrieveResponseException e) {
      return new ModuleException(e.getMessage(), INVALID_RESPONSE, e);
    } catch (Exception e) {
      // The final fallback gives any remaining exception the same UNKNOWN type as the reflection
      // group above, keeping its message and cause.
      return new ModuleException(e.getMessage(), UNKNOWN, e);
    }

  }

}
