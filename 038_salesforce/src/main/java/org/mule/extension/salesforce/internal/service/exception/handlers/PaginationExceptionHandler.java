/*
 * Sorts exceptions raised while fetching pages into ModuleException error types. A
 * MuleRuntimeException is first unwrapped to its cause. The result is CONNECTIVITY for
 * invalid-session or send failures, INVALID_REQUEST_DATA when it or its direct cause is invalid
 * request data, and UNKNOWN otherwise.
 */
package org.mule.extension.salesforce.internal.service.exception.handlers;

import java.util.Optional;

import org.mule.extension.salesforce.internal.error.SalesforceErrorType;
import org.mule.extension.salesforce.internal.error.exception.service.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSessionException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.exception.ExceptionHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PaginationExceptionHandler extends ExceptionHandler {

  private static final Logger logger = LoggerFactory.getLogger(PaginationExceptionHandler.class);

  @Override
  public Exception enrichException(Exception e) {
    // Only a MuleRuntimeException is unwrapped, and only one level deep. If its cause is null, map
    // yields an empty Optional and the MuleRuntimeException itself is used.
    final Throwable cause = Optional.ofNullable(e)
        .filter(MuleRuntimeException.class::isInstance)
        .map(Throwable::getCause)
        .orElse(e);

    logger.debug("Enriching exception:" + cause.toString());

    if (cause instanceof InvalidSessionException || cause instanceof UnableToSendRequestException) {
      // This error has no message of its own. Its ConnectionException falls back to a fixed text
      // when the cause carries no message.
      return new ModuleException(SalesforceErrorType.CONNECTIVITY,
                                 new ConnectionException(cause.getMessage() != null ? cause.getMessage() : "Invalid connection!"));
    } else if (cause instanceof InvalidRequestDataException || cause.getCause() instanceof InvalidRequestDataException) {
      return new ModuleException(cause.getMessage(), SalesforceErrorType.INVALID_REQUEST_DATA, cause);
    }

    return new ModuleException(cause.getMessage(), SalesforceErrorType.UNKNOWN, cause);
  }

}
