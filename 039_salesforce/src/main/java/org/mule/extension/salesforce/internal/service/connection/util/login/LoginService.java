package org.mule.extension.salesforce.internal.service.connection.util.login;

import org.mule.extension.salesforce.internal.service.connection.util.login.exception.LoginException;

/**
 * Exchanges user credentials for an AuthenticationContext. Implementations report every failure as
 * a LoginException.
 */
public interface LoginService {

    /**
     * Performs a basic authentication against the server.
     * @param basicAuthRequest All of the necessary data for performing a basic authentication with the server.
     * @return AuthenticationContext object containing the id, access_token, instance_url, issued_at, signature and token type.
     * @throws LoginException when there is failure in the basic authentication request.
     */
    AuthenticationContext login(BasicAuthRequest basicAuthRequest) throws LoginException;
}
