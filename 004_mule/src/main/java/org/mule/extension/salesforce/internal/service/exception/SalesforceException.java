/*
 * Checked exception that carries a Salesforce partner StatusCode along with its message and cause;
 * every constructor delegates to the three-argument one, and those without a status code use
 * StatusCode.UNKNOWN_EXCEPTION.
 */
package org.mule.extension.salesforce.internal.service.exception;

import com.sforce.soap.partner.StatusCode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SalesforceException extends Exception {

  private static final long serialVersionUID = 1L;
  private final StatusCode statusCode;

  public SalesforceException(@NotNull StatusCode statusCode, @NotNull String message, @Nullable Throwable e) {
    super(message, e);
    this.statusCode = statusCode;
  }

  public SalesforceException(@NotNull StatusCode statusCode, @NotNull String message) {
    this(statusCode, message, null);
  }

  public SalesforceException(@NotNull String message, @Nullable Throwable e) {
    this(StatusCode.UNKNOWN_EXCEPTION, message, e);
  }

  public SalesforceException(@NotNull String message) {
    this(StatusCode.UNKNOWN_EXCEPTION, message, null);
  }

  /**
   * Takes its message from the cause, so the message is null when the cause has none, and a null
   * cause throws NullPointerException here.
   */
  public SalesforceException(@NotNull Throwable e) {
    this(StatusCode.UNKNOWN_EXCEPTION, e.getMessage(), e);
  }

  @NotNull
  public StatusCode getStatusCode() {
    return statusCode;
  }
}
