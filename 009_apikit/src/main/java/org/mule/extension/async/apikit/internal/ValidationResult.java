/*
 * Outcome of a validation, normally built through four static factories that each set one distinct
 * state. success is valid with an empty error list, failure carries error messages, invalidStream
 * flags a non-repeatable stream, and exceptionOnValidation holds the exception raised while
 * validating.
 */
package org.mule.extension.async.apikit.internal;

import java.util.Collections;
import java.util.List;

public class ValidationResult {

  protected boolean valid;
  protected List<String> errors;
  protected boolean nonRepeatableStream;
  protected Exception exceptionOnValidate;

  protected ValidationResult(boolean valid, List<String> errors, boolean nonRepeatableStream,
                             Exception exceptionOnValidate, Exception exceptionOnRewind) {
    this.valid = valid;
    this.errors = errors;
    this.exceptionOnValidate = exceptionOnValidate;
    this.nonRepeatableStream = nonRepeatableStream;
  }

  public static ValidationResult success() {
    return new ValidationResult(true, Collections.emptyList(), false, null, null);
  }

  public static ValidationResult failure(List<String> errors) {
    return new ValidationResult(false, errors, false, null, null);
  }

  /**
   * Invalid yet with an empty error list. To learn why such a result failed, a caller must check
   * isNonRepeatableStream, or getExceptionOnValidate for exceptionOnValidation, rather than the
   * errors.
   */
  public static ValidationResult invalidStream() {
    return new ValidationResult(false, Collections.emptyList(), true, null, null);
  }

  public static ValidationResult exceptionOnValidation(Exception exceptionOnValidate) {
    return new ValidationResult(false, Collections.emptyList(), false, exceptionOnValidate, null);
  }

  public boolean isValid() {
    return valid;
  }

  public List<String> getErrors() {
    return errors;
  }

  public boolean isNonRepeatableStream() {
    return nonRepeatableStream;
  }

  public Exception getExceptionOnValidate() {
    return exceptionOnValidate;
  }
}
