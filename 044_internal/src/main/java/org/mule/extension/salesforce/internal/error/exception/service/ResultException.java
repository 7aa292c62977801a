/*
 * Operation failure carrying a Salesforce error type, whose message joins a caller's summary with
 * each returned error's status code and text.
 */
package org.mule.extension.salesforce.internal.error.exception.service;

import static java.lang.String.format;

import java.util.List;

import org.mule.extension.salesforce.api.core.Error;
import org.mule.extension.salesforce.internal.error.SalesforceErrorType;
import org.mule.runtime.extension.api.exception.ModuleException;

public class ResultException extends ModuleException {

  private static final long serialVersionUID = 836586765662182392L;

  public <T extends Enum<T>> ResultException(List<Error> errors, String message,
                                             SalesforceErrorType errorTypeDefinition) {
    super(buildMessage(errors, message), errorTypeDefinition);
  }

  /**
   * The errors list must not be null, since the loop iterates it. Example: message "Upsert failed"
   * with one error (CODE1, "bad name") gives "Upsert failed Error detail:  ## CODE1 - bad name".
   * An empty list leaves nothing after "Error detail: ".
   */
  public static String buildMessage(List<Error> errors, String message) {
    StringBuilder errorMessages = new StringBuilder();
    for (Error e : errors) {
      errorMessages.append(format(" ## %s - %s", e.getStatusCode(), e.getMessage()));
    }
    return format("%s Error detail: %s", message, errorMessages.toString());
  }

}
