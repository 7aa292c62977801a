/*
 * Converts exceptions raised during pagination into Mule ModuleExceptions tagged with a Salesforce
 * error type, so session or send failures surface as connectivity errors.
 */
package org.mule.extension.salesforce.internal.error;

import org.mule.extension.salesforce.internal.error.exception.service.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSessionException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.exception.ExceptionHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PaginationExceptionHandler extends ExceptionHandler {

  private static final Logger logger = LoggerFactory.getLogger(PaginationExceptionHandler.class);

  @Override
  public Exception enrichException(Exception e) {
    logger.debug("Enriching exception:" + e.toString());
    // Wraps in a ConnectionException, using a fixed message when the original has none; the
    // original exception is not kept as a cause.
    if (e instanceof InvalidSessionException || e instanceof UnableToSendRequestException) {
      return new ModuleException(SalesforceErrorType.CONNECTIVITY,
                                 new ConnectionException(e.getMessage() != null ? e.getMessage() : "Invalid connection!"));
    } else if (e instanceof InvalidRequestDataException) {
      return new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    }

    // Any other exception maps to UNKNOWN, keeping the original as cause.
    return new ModuleException(e.getMessage(), SalesforceErrorType.UNKNOWN, e);
  }
}
