package org.mule.extension.microsoftdynamics365.internal.service.connection;

import org.mule.extension.microsoftdynamics365.internal.service.connection.util.AuthenticationContext;
import org.mule.extension.microsoftdynamics365.internal.service.connection.util.OAuthRequest;
import org.mule.extension.microsoftdynamics365.internal.service.exception.DynamicsException;

/**
 * A service to handle the login requests and responses.
 *
 */
public interface LoginService {

  /**
   * Attempts to login the dynamics service
   *
   * @return an entity with the authentication data
   * @throws DynamicsException
   */
  AuthenticationContext login(OAuthRequest basicAuthRequest) throws DynamicsException;

}
