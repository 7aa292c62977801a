/*
 * Either copies Olingo's error field by field through the static from(), or collects a message and
 * status code through fluent setters. In the second case, build() creates the error with neither
 * code nor target.
 */
package org.mule.extension.internal.model.builders;

import org.mule.extension.api.error.ODataServerError;

/**
 * Builds the extension's {@link ODataServerError}, from its parts or from Olingo's error object.
 */
public class ODataServerErrorBuilder {

  private String message;
  /**
   * Stays 0 until withStatusCode is called.
   */
  private int statusCode;

  public static ODataServerErrorBuilder builder() {
    return new ODataServerErrorBuilder();
  }

  public static ODataServerError from(org.apache.olingo.server.api.ODataServerError serverError) {
    return new ODataServerError(serverError.getStatusCode(), serverError.getMessage(), serverError.getCode(),
                                serverError.getTarget());
  }

  public ODataServerErrorBuilder withMessage(String message) {
    this.message = message;
    return this;
  }

  public ODataServerErrorBuilder withStatusCode(int statusCode) {
    this.statusCode = statusCode;
    return this;
  }

  public ODataServerError build() {
    return new ODataServerError(statusCode, message, null, null);
  }
}
