package host;

import java.util.Map;
import java.util.Optional;

import org.mule.runtime.extension.api.connectivity.oauth.AuthorizationCodeState;
import org.mule.runtime.extension.api.connectivity.oauth.ClientCredentialsState;

/**
 * The state of an OAuth dance that the runner does not perform: it hands an OAuth provider an already authorised
 * state, whose token is the configuration's {@code accessToken} (and {@code refreshToken}, {@code expiresIn},
 * {@code resourceOwnerId} when given).
 */
final class OAuthState implements AuthorizationCodeState, ClientCredentialsState {

  private final Map<String, ?> values;

  OAuthState(Map<String, ?> values) {
    this.values = values;
  }

  private Optional<String> value(String name) {
    return Optional.ofNullable(values.get(name)).map(String::valueOf);
  }

  public String getAccessToken() {
    return value("accessToken").orElse(null);
  }

  public Optional<String> getRefreshToken() {
    return value("refreshToken");
  }

  public String getResourceOwnerId() {
    return value("resourceOwnerId").orElse("default");
  }

  public Optional<String> getExpiresIn() {
    return value("expiresIn");
  }

  public Optional<String> getState() {
    return Optional.empty();
  }

  public String getAuthorizationUrl() {
    return value("authorizationUrl").orElse(null);
  }

  public String getAccessTokenUrl() {
    return value("accessTokenUrl").orElse(null);
  }

  public String getConsumerKey() {
    return value("consumerKey").orElse(null);
  }

  public String getConsumerSecret() {
    return value("consumerSecret").orElse(null);
  }

  public Optional<String> getExternalCallbackUrl() {
    return Optional.empty();
  }
}
