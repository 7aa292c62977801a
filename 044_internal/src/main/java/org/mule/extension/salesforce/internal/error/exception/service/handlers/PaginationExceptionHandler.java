package org.mule.extension.salesforce.internal.error.exception.service.handlers;

import java.util.Optional;

import org.mule.extension.salesforce.internal.error.SalesforceErrorType;
import org.mule.extension.salesforce.internal.error.exception.service.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.error.exception.service.InvalidSessionException;
import org.mule.extension.salesforce.internal.error.exception.service.SalesforceException;
import org.mule.extension.salesforce.internal.error.exception.service.UnableToSendRequestException;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.exception.ExceptionHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exception handler used by paginated query requests. It maps the underlying cause to a connectivity,
 * invalid input or generic Salesforce error.
 */
public class PaginationExceptionHandler extends ExceptionHandler {

  private static final Logger logger = LoggerFactory.getLogger(PaginationExceptionHandler.class);

  @Override
  public Exception enrichException(Exception exception) {
    // Get the real cause if it was inside a MuleRuntimeException or the exception itself
    Throwable cause = Optional.ofNullable(exception)
        .filter(MuleRuntimeException.class::isInstance)
        .map(Throwable::getCause)
        .orElse(exception);

    // The guard avoids building the string when debug logging is off.
    if (logger.isDebugEnabled()) {
      logger.debug(String.format("Enriching exception: %s", cause.toString()));
    }

    // Session and send failures are reported as CONNECTIVITY. A null message is replaced by a
    // fixed text so the ConnectionException always has one.
    if (cause instanceof InvalidSessionException || cause instanceof UnableToSendRequestException) {
      return new ModuleException(
                                 SalesforceErrorType.CONNECTIVITY,
                                 new ConnectionException(cause.getMessage() != null ? cause.getMessage() : "Invalid connection!"));
    } else if (cause instanceof InvalidRequestDataException || cause.getCause() instanceof InvalidRequestDataException) {
      // The InvalidRequestDataException may be the cause itself or be wrapped one level below it
      return new ModuleException(cause.getMessage(), SalesforceErrorType.INVALID_INPUT, cause);
    }

    // The fallback wraps the original exception, not the unwrapped cause.
    return new SalesforceException(exception);
  }
}
