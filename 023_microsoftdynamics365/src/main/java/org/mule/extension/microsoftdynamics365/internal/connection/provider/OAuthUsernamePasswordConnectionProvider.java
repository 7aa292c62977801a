/*
 * Builds connections by posting the password grant to a token endpoint directly. connect creates
 * an HTTP client factory from the advanced and proxy settings, and login uses a client from it to
 * fetch a token. The JSON reply, together with the resource and API version, then goes into a new
 * connection. As a cached provider, its connections are reused until validate reports a failure,
 * and disconnect has nothing to close. Parameter groups appear in the order Connection, Advanced,
 * Proxy.
 */
package org.mule.extension.microsoftdynamics365.internal.connection.provider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.mule.extension.microsoftdynamics365.internal.connection.Dynamics365Connection;
import org.mule.extension.microsoftdynamics365.internal.connection.Dynamics365UsernamePasswordConnection;
import org.mule.extension.microsoftdynamics365.internal.connection.util.DynamicsHttpClientFactory;
import org.mule.extension.microsoftdynamics365.internal.params.OAuthAdvancedParams;
import org.mule.extension.microsoftdynamics365.internal.params.OAuthUserPassParams;
import org.mule.extension.microsoftdynamics365.internal.params.ProxySettingsParams;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.mule.runtime.api.connection.CachedConnectionProvider;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Alias("oauth-user-pass")
@DisplayName("OAuth Username Password")
public class OAuthUsernamePasswordConnectionProvider implements CachedConnectionProvider<Dynamics365Connection> {

  private static final Logger logger = LoggerFactory.getLogger(OAuthUsernamePasswordConnectionProvider.class);

  @ParameterGroup(name = "Connection")
  @Placement(order = 1)
  private OAuthUserPassParams oAuthUserPassParams;

  @ParameterGroup(name = "Advanced")
  @Placement(order = 2)
  private OAuthAdvancedParams oAuthAdvancedParams;

  @ParameterGroup(name = "Proxy")
  @Placement(order = 3)
  private ProxySettingsParams proxySettingsParams;

  @Override
  public Dynamics365Connection connect() throws ConnectionException {

    // One factory serves both the token request and the connection, so login already goes through
    // the configured proxy and timeouts.
    DynamicsHttpClientFactory dynamicsHttpClientFactory = new DynamicsHttpClientFactory(oAuthAdvancedParams, proxySettingsParams);

    // Throws ConnectionException on any failed login, so no connection is created without an
    // access token.
    Map<String, Object> token = login(dynamicsHttpClientFactory);

    logger.info("Connection established!");
    // The connection keeps the full token reply map, not only the access token.
    return new Dynamics365UsernamePasswordConnection(oAuthUserPassParams.getResource(), oAuthAdvancedParams.getApiVersion(),
                                                     dynamicsHttpClientFactory, token);
  }

  /**
   * Asks the token endpoint for a token with the password grant (a form-encoded POST) and returns its JSON reply.
   * Username and password are sent only when both are set, the client secret only when set.
   */
  @SuppressWarnings("unchecked")
  private Map<String, Object> login(DynamicsHttpClientFactory dynamicsHttpClientFactory) throws ConnectionException {
    List<NameValuePair> form = new ArrayList<>();
    // isNotBlank treats null, empty and whitespace-only values as absent. For example, a set
    // username with a blank password sends neither field, leaving only client id, resource, grant
    // type and possibly the secret.
    if (StringUtils.isNotBlank(oAuthUserPassParams.getUsername()) && StringUtils.isNotBlank(oAuthUserPassParams.getPassword())) {
      form.add(new BasicNameValuePair("username", oAuthUserPassParams.getUsername()));
      form.add(new BasicNameValuePair("password", oAuthUserPassParams.getPassword()));
    }
    form.add(new BasicNameValuePair("client_id", oAuthUserPassParams.getClientId()));
    form.add(new BasicNameValuePair("resource", oAuthUserPassParams.getResource()));
    // grant_type stays password even when the credentials were left out.
    form.add(new BasicNameValuePair("grant_type", "password"));
    if (StringUtils.isNotBlank(oAuthUserPassParams.getClientSecret())) {
      form.add(new BasicNameValuePair("client_secret", oAuthUserPassParams.getClientSecret()));
    }
    try {
      HttpPost tokenRequest = new HttpPost(oAuthUserPassParams.getTokenRequestEndpoint());
      // Encoding the form as UTF-8 keeps non-ASCII credentials intact.
      tokenRequest.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
      // The request carries its own method and URI, so both factory arguments are null. The HTTP
      // status is not inspected; a failed login is detected from the reply body below.
      HttpResponse response = dynamicsHttpClientFactory.create(null, null).execute(tokenRequest);
      // A reply without a body has nothing to parse, so login fails here.
      if (response.getEntity() == null) {
        throw new ConnectionException("Unable to get login response");
      }
      // A body that is not JSON makes Jackson throw an IOException, which the catch below turns
      // into a ConnectionException.
      Map<String, Object> reply = new ObjectMapper().readValue(EntityUtils.toString(response.getEntity(), "UTF-8"), HashMap.class);
      // An "error" key means the login failed.
      if (reply.containsKey("error") || reply.get("access_token") == null) {
        // The message prefers error_description and falls back to error; when neither key exists,
        // for example a reply that merely lacks access_token, it ends in "null".
        throw new ConnectionException("Failed establishing connection with Dynamics 365 API: "
            + reply.getOrDefault("error_description", reply.get("error")));
      }
      return reply;
    } catch (IOException e) {
      // Network and parse failures keep both their message and their cause.
      throw new ConnectionException(e.getMessage(), e);
    }
  }

  @Override
  public void disconnect(Dynamics365Connection connection) {
    logger.debug("Nothing has to be done in order to close connection.");
  }

  /**
   * Same check as the authorization-code provider: the service answers a plain request with the token.
   */
  @Override
  public ConnectionValidationResult validate(Dynamics365Connection connection) {
    // Exceptions become a failure result with their message instead of propagating.
    try {
      connection.validate();
      return ConnectionValidationResult.success();
    } catch (Exception e) {
      return ConnectionValidationResult.failure("Connection is no longer valid: " + e.getMessage(), e);
    }
  }

  public void setOAuthUserPassParams(OAuthUserPassParams oAuthUserPassParams) {
    this.oAuthUserPassParams = oAuthUserPassParams;
  }

  public void setOAuthAdvancedParams(OAuthAdvancedParams oAuthAdvancedParams) {
    this.oAuthAdvancedParams = oAuthAdvancedParams;
  }

  public void setProxySettingsParams(ProxySettingsParams proxySettingsParams) {
    this.proxySettingsParams = proxySettingsParams;
  }

}
