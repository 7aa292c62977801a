/*
 * Connection for the username-password grant, whose token is taken from a token response that has
 * already been parsed into a map of fields.
 */
package org.mule.extension.microsoftdynamics365.internal.connection;

import java.util.Map;
import java.util.Optional;

import org.mule.extension.microsoftdynamics365.internal.connection.util.DynamicsHttpClientFactory;
import org.mule.runtime.api.connection.ConnectionException;

public class Dynamics365UsernamePasswordConnection extends Dynamics365Connection {
    private final Map<String, Object> response;

    public Dynamics365UsernamePasswordConnection(String endpoint, String version,
                                                 DynamicsHttpClientFactory dynamicsHttpClientFactory,
                                                 Map<String, Object> responseAsMap)
            throws ConnectionException {
        super(endpoint, version, dynamicsHttpClientFactory);
        response = responseAsMap;
        addAccessToken();
    }

    @Override
    public String getAccessToken() {
        // A null response map yields a null token; otherwise the access_token entry is converted
        // to text, so a String value comes back unchanged.
        return Optional.ofNullable(response)
                .map(t -> t.get("access_token").toString())
                .orElse(null);
    }
}
