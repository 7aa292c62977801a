/*
 * Exception for message content that fails schema validation, tagged VALIDATION_ERROR by every
 * constructor. Besides the message, format and cause constructors, a factory merges a list of
 * validation results into one bulleted message.
 */
package org.mule.extension.async.apikit.internal.exception;

import java.util.List;
import java.util.stream.Collectors;

import org.mule.extension.async.apikit.internal.ValidationResult;
import org.mule.extension.async.apikit.internal.exception.error.AsyncApiError;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.slf4j.helpers.MessageFormatter;

public class AsyncApiValidationException extends ModuleException {

    public AsyncApiValidationException(String messageFormat, Throwable e, String... params) {
        super(MessageFormatter.arrayFormat(messageFormat, params).getMessage(), AsyncApiError.VALIDATION_ERROR, e);
    }

    public AsyncApiValidationException(String messageFormat, String... params) {
        super(MessageFormatter.arrayFormat(messageFormat, params).getMessage(), AsyncApiError.VALIDATION_ERROR);
    }

    public AsyncApiValidationException(String message, Throwable cause) {
        super(message, AsyncApiError.VALIDATION_ERROR, cause);
    }

    public AsyncApiValidationException(String message) {
        super(message, AsyncApiError.VALIDATION_ERROR);
    }

    public AsyncApiValidationException(Throwable cause) {
        super(AsyncApiError.VALIDATION_ERROR, cause);
    }

  /**
   * Each result adds its error strings, or, when it has none, the message of the exception it
   * holds, so a result without errors must carry that exception. For example, one result with
   * errors [a, b] and one with none but exception "x" give the header followed by "\n - a\n - b\n
   * - x". An empty list leaves only the header ending in " - ".
   */
  public static AsyncApiValidationException fromValidationResults(List<ValidationResult> validationResults) {
    String errorMsg = "Message content does not conform to schema from spec: \n - " +
      validationResults.stream()
        .map(vr -> vr.getErrors().isEmpty() ? vr.getExceptionOnValidate().getMessage() : vr.getErrors().stream().collect(Collectors.joining("\n - ")))
        .collect(Collectors.joining("\n - "));
    return new AsyncApiValidationException(errorMsg);
  }

}
