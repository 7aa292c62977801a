/*
 * Checks a raw HTTP response for status 401, notifying the connection through
 * onAccessTokenExpiredException and throwing a CONNECTIVITY ModuleException. Any other status,
 * including other error codes, returns without action.
 */
package org.mule.extension.microsoftdynamics365.internal.error.exception.handlers;

import org.apache.http.HttpResponse;
import org.mule.extension.microsoftdynamics365.internal.connection.Dynamics365Connection;
import org.mule.extension.microsoftdynamics365.internal.error.Dynamics365ErrorType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.exception.ModuleException;

public class HttpResponseValidator {

  /**
   * The private constructor blocks instantiation, since validate is static.
   */
  private HttpResponseValidator() {}

  public static void validate(HttpResponse response, Dynamics365Connection connection) {
    int statusCode = response.getStatusLine().getStatusCode();
    if (statusCode == 401) {
      connection.onAccessTokenExpiredException();
      throw new ModuleException(Dynamics365ErrorType.CONNECTIVITY, new ConnectionException("Unauthorized"));
    }
  }
}
