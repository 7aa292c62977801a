package org.mule.runtime.extension.api.connectivity.oauth;

import java.util.Optional;

/** Stand-in for the host's state of a client credentials grant: what the token endpoint returned. */
public interface ClientCredentialsState {

  String getAccessToken();

  Optional<String> getExpiresIn();
}
