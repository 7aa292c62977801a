package org.mule.extension.api.constants;

/**
 * HTTP method to use for the request
 */
public enum HttpMethod {
  /**
   * Only these five verbs have a constant, so a request using any other method cannot be
   * represented.
   */
  GET, POST, PUT, PATCH, DELETE
}
