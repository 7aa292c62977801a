package org.mule.extension.veevavault.internal.param;

/**
 * Http parameter constants
 */
public interface HttpParameterConstant {

  /**
   * Remotely Closed error of Http service exception
   */
  String REMOTELY_CLOSED = "Remotely closed";

  /**
   * This property sets the maximum number of retry attempts HTTP requesters should execute before failing.
   */
  String RETRY_ATTEMPTS_PROPERTY = "mule.http.client.maxRetries";

  /**
   * The default number of retry attempts HTTP requesters should execute before failing.
   */
  int DEFAULT_RETRY_ATTEMPTS = 3;
}
