/*
 * Obtains an OAuth token by posting a form-encoded request to the token endpoint and turning the
 * JSON reply into an AuthenticationContext. login builds the form with computeRequestParams, sends
 * it through a client from the injected factory and parses the body into a map. getOAuthResponse
 * then either throws InvalidLoginException when the reply has an "error" key, or copies the token
 * fields and computes the expiry time. Afterwards the API endpoint is derived from the requested
 * resource and stored on the context. I/O failures are logged and rethrown as DynamicsException
 * carrying only the message.
 */
package org.mule.extension.microsoftdynamics365.internal.service.connection;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.mule.extension.microsoftdynamics365.internal.service.connection.util.AuthenticationContext;
import org.mule.extension.microsoftdynamics365.internal.service.connection.util.DynamicsHttpClientFactory;
import org.mule.extension.microsoftdynamics365.internal.service.connection.util.OAuthRequest;
import org.mule.extension.microsoftdynamics365.internal.service.exception.DynamicsException;
import org.mule.extension.microsoftdynamics365.internal.service.exception.InvalidLoginException;
import org.mule.extension.microsoftdynamics365.internal.utils.DynamicsUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginServiceImpl implements LoginService {

  private static final Logger logger = LoggerFactory.getLogger(LoginServiceImpl.class);
  private DynamicsHttpClientFactory httpClientFactory;

  public LoginServiceImpl(DynamicsHttpClientFactory httpClientFactory) {
    this.httpClientFactory = httpClientFactory;
  }

  /**
   * Attempts to login the dynamics service
   *
   * @return an entity with the authentication data
   * @throws DynamicsException
   */
  @Override
  public AuthenticationContext login(OAuthRequest basicAuthRequest) throws DynamicsException {

    HttpClient httpClient = httpClientFactory.create(null, null);

    try {

      HttpPost tokenRequest = new HttpPost(DynamicsUtils.getURI(basicAuthRequest.getTokenEndpoint()));
      tokenRequest.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
      tokenRequest.setEntity(new UrlEncodedFormEntity(computeRequestParams(basicAuthRequest)));

      HttpResponse response = httpClient.execute(tokenRequest);
      HttpEntity httpEntity = response.getEntity();
      // A response without a body fails here, before any parsing.
      if (httpEntity == null) {
        throw new DynamicsException("Unable to get login response");
      }
      InputStream responseStream = httpEntity.getContent();
      @SuppressWarnings("unchecked")
      HashMap<String, Object> responseAsMap = DynamicsUtils.getMappedObject(responseStream, HashMap.class);
      AuthenticationContext authenticationContext = getOAuthResponse(responseAsMap);
      // The endpoint comes from the resource in the request, not the "resource" value returned in
      // the token reply.
      authenticationContext.setApiEndpoint(DynamicsUtils.buildApiEndpoint(basicAuthRequest.getResource()));
      return authenticationContext;
    } catch (IOException e) {
      logger.error("Error occurred while trying to login.", e);
      throw new DynamicsException(e.getMessage());
    }

  }

  private AuthenticationContext getOAuthResponse(HashMap<String, Object> responseAsMap) throws DynamicsException {
    // processHttpInvalidStatusCodeException always throws, so the token fields below are read only
    // from replies without "error".
    if (responseAsMap.containsKey("error")) {
      processHttpInvalidStatusCodeException(responseAsMap);
    }

    AuthenticationContext authenticationContext = new AuthenticationContext();
    authenticationContext.setAccessToken((String) responseAsMap.get("access_token"));
    authenticationContext.setRefreshToken((String) responseAsMap.get("refresh_token"));
    authenticationContext.setResource((String) responseAsMap.get("resource"));
    authenticationContext.setTokenType((String) responseAsMap.get("token_type"));
    // Expects "expires_in" as a string holding a whole number of seconds. A missing value makes
    // parseInt throw NumberFormatException.
    int expiresIn = Integer.parseInt((String) responseAsMap.get("expires_in"));
    // Converts seconds to milliseconds from now: "3600" gives the current time plus 3,600,000 ms.
    authenticationContext.setTokenExpirationTimestamp(System.currentTimeMillis() + (expiresIn * 1000));
    return authenticationContext;
  }

  private List<NameValuePair> computeRequestParams(OAuthRequest oAuthRequest) {

    List<NameValuePair> postParams = new LinkedList<>();
    // Username and password are sent only when both are non-blank, while grant_type is "password"
    // in every case.
    if (StringUtils.isNotBlank(oAuthRequest.getUsername()) && StringUtils.isNotBlank(oAuthRequest.getPassword())) {
      postParams.add(new BasicNameValuePair("username", oAuthRequest.getUsername()));
      postParams.add(new BasicNameValuePair("password", oAuthRequest.getPassword()));
    }
    postParams.add(new BasicNameValuePair("client_id", oAuthRequest.getClientId()));
    postParams.add(new BasicNameValuePair("resource", oAuthRequest.getResource()));
    postParams.add(new BasicNameValuePair("grant_type", "password"));
    // The client secret is added only when it is non-blank.
    if (StringUtils.isNotBlank(oAuthRequest.getClientSecret())) {
      postParams.add(new BasicNameValuePair("client_secret", oAuthRequest.getClientSecret()));
    }
    return postParams;
  }

  private void processHttpInvalidStatusCodeException(HashMap<String, Object> errors) throws InvalidLoginException {
    // The whole parsed error reply is passed to the exception with a fixed message.
    throw new InvalidLoginException("Failed establishing connection with Dynamics 365 API", errors);
  }

}
