package org.mule.runtime.extension.api.connectivity.oauth;

import java.util.Optional;

/** Stand-in for the host's state of an OAuth authorization-code dance: what the token endpoint returned. */
public interface AuthorizationCodeState {

  String getAccessToken();

  Optional<String> getRefreshToken();

  String getResourceOwnerId();

  Optional<String> getExpiresIn();

  Optional<String> getState();

  String getAuthorizationUrl();

  String getAccessTokenUrl();

  String getConsumerKey();

  String getConsumerSecret();

  Optional<String> getExternalCallbackUrl();
}
