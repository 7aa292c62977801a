/*
 * Connection for the client credentials grant, which reads its bearer token from the
 * runtime-managed state and, when the token expires, throws the SDK exception so the runtime can
 * fetch a new one.
 */
package org.mule.extension.microsoftdynamics365.internal.connection;

import org.mule.extension.microsoftdynamics365.internal.connection.util.DynamicsHttpClientFactory;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.connectivity.oauth.AccessTokenExpiredException;
import org.mule.runtime.extension.api.connectivity.oauth.ClientCredentialsState;

public class Dynamics365ClientCredentialsConnection extends Dynamics365Connection {
    private final ClientCredentialsState state;

    public Dynamics365ClientCredentialsConnection(String endpoint, String version,
        DynamicsHttpClientFactory dynamicsHttpClientFactory, ClientCredentialsState state) throws ConnectionException {
        super(endpoint, version, dynamicsHttpClientFactory);
        // Assigned before addAccessToken, so any token lookup through getAccessToken during
        // construction finds the state set.
        this.state = state;
        addAccessToken();
    }

    @Override
    public void onAccessTokenExpiredException() {
        // No resource owner id is passed, since this grant has no per-user owner.
        throw new AccessTokenExpiredException();
    }

    @Override
    public String getAccessToken() {
        return state.getAccessToken();
    }
}
