/*
 * Static helpers that turn connection parameters into what connecting needs: a timeout
 * RequestConfig for the HTTP client, optional proxy details and an OAuth request for the password
 * grant. A further helper checks whether an established connection is still usable. None of them
 * keep state; each reads only its argument.
 */
package org.mule.extension.microsoftdynamics365.internal.connection;

import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.config.RequestConfig;
import org.mule.extension.microsoftdynamics365.internal.params.OAuthAdvancedParams;
import org.mule.extension.microsoftdynamics365.internal.params.OAuthUserPassParams;
import org.mule.extension.microsoftdynamics365.internal.params.ProxySettingsParams;
import org.mule.extension.microsoftdynamics365.internal.service.connection.util.OAuthRequest;
import org.mule.extension.microsoftdynamics365.internal.service.connection.util.ProxyDTO;

public class ConnectionUtil {

  /**
   * Valid only when both clients and the authentication context exist and the token expiry, in
   * milliseconds, lies in the future. The comparison is strict: an expiry of 1000 read at time
   * 1000 already counts as expired. The null checks come first, so the context is never
   * dereferenced when missing.
   */
  public static boolean isValid(Dynamics365Connection connection) {
    return connection.getSimpleClient() != null &&
            connection.getBatchClient() != null &&
            connection.getAuthenticationContext() != null &&
            connection.getAuthenticationContext().getTokenExpirationTimestamp() > System.currentTimeMillis();
  }

  /**
   * Connection timeout becomes the connect timeout and read timeout becomes both the
   * connection-request timeout and the socket timeout, all in milliseconds.
   */
  public static RequestConfig prepareRequestConfig(OAuthAdvancedParams oAuthAdvancedParams){
    // Example: a connection timeout of 30000 and a read timeout of 60000 give 30 s to open a
    // socket, 60 s to obtain a pooled connection and 60 s of silence allowed between packets.
    return RequestConfig.custom().setConnectTimeout(oAuthAdvancedParams.getConnectionTimeout())
            .setConnectionRequestTimeout(oAuthAdvancedParams.getReadTimeout())
            .setSocketTimeout(oAuthAdvancedParams.getReadTimeout()).build();
  }

  public static Optional<ProxyDTO> prepareProxyDetails(ProxySettingsParams proxySettingsParams) {
    // isEmpty treats only null and "" as no proxy; a host of spaces still yields a proxy. Without
    // a host, port, username and password are ignored even when set.
    if (StringUtils.isEmpty(proxySettingsParams.getProxyHost())) {
      return Optional.empty();
    } else {
      ProxyDTO proxyConfig = new ProxyDTO();
      proxyConfig.setHost(proxySettingsParams.getProxyHost());
      proxyConfig.setPort(proxySettingsParams.getProxyPort());
      proxyConfig.setUsername(proxySettingsParams.getProxyUsername());
      proxyConfig.setPassword(proxySettingsParams.getProxyPassword());
      return Optional.of(proxyConfig);
    }
  }

  /**
   * Copies the six values one for one with no checks, so blank or null values reach the request as
   * given.
   */
  public static OAuthRequest buildOAuthRequest(OAuthUserPassParams oAuthUserPassParams){
    OAuthRequest oAuthRequest = new OAuthRequest();
    oAuthRequest.setClientId(oAuthUserPassParams.getClientId());
    oAuthRequest.setClientSecret(oAuthUserPassParams.getClientSecret());
    oAuthRequest.setUsername(oAuthUserPassParams.getUsername());
    oAuthRequest.setPassword(oAuthUserPassParams.getPassword());
    oAuthRequest.setTokenEndpoint(oAuthUserPassParams.getTokenRequestEndpoint());
    oAuthRequest.setResource(oAuthUserPassParams.getResource());
    return oAuthRequest;
  }
}
