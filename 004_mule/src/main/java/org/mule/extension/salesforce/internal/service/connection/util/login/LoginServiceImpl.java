/*
 * Logs in to Salesforce with the OAuth 2.0 username-password grant and turns the reply into an
 * AuthenticationContext. login builds a five-field form body and posts it with a form-encoded
 * Content-Type through the HttpClientService. It hands the response stream to the injected
 * transformer to get a map, then either throws on an error entry or copies the token fields out of
 * that map. Both collaborators are set once in the constructor and no other state is kept, so each
 * call to login is independent of earlier ones.
 */
package org.mule.extension.salesforce.internal.service.connection.util.login;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jetbrains.annotations.NotNull;
import org.mule.extension.salesforce.internal.service.connection.util.login.exception.InvalidLoginException;
import org.mule.extension.salesforce.internal.service.connection.util.login.exception.LoginException;
import org.mule.modules.salesforce.HttpClientService;
import org.mule.modules.salesforce.transport.transformer.Transformer;
import org.mule.modules.salesforce.transport.transformer.exception.TransformException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of a {@link LoginService}
 */
public class LoginServiceImpl implements LoginService {

  private static final Logger logger = LoggerFactory.getLogger(LoginServiceImpl.class);

  private static final String APPLICATION_X_FORM = "application/x-www-form-urlencoded;charset=UTF-8";
  private static final String CONTENT_TYPE_HEADER = "Content-Type";

  private HttpClientService httpClientService;
  private Transformer<InputStream, Map<String, Object>> inputStreamToMapTransformer;

  /**
   * Creates a instance of {@link LoginServiceImpl} providing the minimum required dependencies to function properly.
   *
   * @param httpClientService the service to perform the HTTP requests
   */
  public LoginServiceImpl(@NotNull HttpClientService httpClientService,
                          @NotNull Transformer<InputStream, Map<String, Object>> inputStreamToMapTransformer) {
    this.httpClientService = httpClientService;
    this.inputStreamToMapTransformer = inputStreamToMapTransformer;
  }

  @Override
  @NotNull
  public AuthenticationContext login(@NotNull BasicAuthRequest basicAuthRequest)
    throws LoginException {
    NameValuePair[] basicAuthRequestBody = computeRequestParams(basicAuthRequest);

    try {
      Map<String, String> headers = getLoginHeaders();
      InputStream responseStream = httpClientService.sendPost(basicAuthRequest.getUrl(), basicAuthRequestBody, headers, null);

      Map<String, Object> responseAsMap = processResponseStream(responseStream);

      return getBasicAuthResponse(responseAsMap);

    } catch (IOException e) {
      // Only the message of the IOException is carried into the LoginException; the full stack
      // trace survives only in this log entry.
      logger.error("Error accurred while trying to login.", e);
      throw new LoginException(e.getMessage());
    }
  }

  private Map<String, String> getLoginHeaders() {
    Map<String, String> headers = new HashMap<>();
    headers.put(CONTENT_TYPE_HEADER, APPLICATION_X_FORM);
    return headers;
  }

  private AuthenticationContext getBasicAuthResponse(Map<String, Object> responseAsMap) throws LoginException {
    // Any reply carrying an error key is rejected before the token fields are read, and the whole
    // map travels with the exception so the caller can see every field the server returned.
    if (responseAsMap.containsKey("error")) {
      processHttpInvalidStatusCodeException(responseAsMap);
    }

    AuthenticationContext authenticationContext = new AuthenticationContext();
    authenticationContext.setId((String) responseAsMap.get("id"));
    authenticationContext.setAccessToken((String) responseAsMap.get("access_token"));
    authenticationContext.setInstanceUrl((String) responseAsMap.get("instance_url"));
    // issued_at is expected as a string of epoch milliseconds, e.g. "1500" becomes 1.5 seconds
    // after the epoch; a missing or non-numeric value makes Long.valueOf throw
    // NumberFormatException, and a value that is not a String fails the cast with
    // ClassCastException, neither of which is caught here.
    authenticationContext.setIssuedAt(new Date(Long.valueOf((String) responseAsMap.get("issued_at"))));
    authenticationContext.setSignature((String) responseAsMap.get("signature"));
    authenticationContext.setTokenType((String) responseAsMap.get("token_type"));

    return authenticationContext;
  }

  private Map<String, Object> processResponseStream(InputStream responseStream) throws LoginException {

    try {
      // A parse failure becomes a LoginException with the TransformException kept as its cause,
      // unlike the IOException path in login.
      return inputStreamToMapTransformer.transform(responseStream);
    } catch (TransformException e) {
      logger.error("Invalid JSON came from server", e);
      throw new LoginException("Unable to parse JSON response", e);
    }
  }

  private void processHttpInvalidStatusCodeException(Map<String, Object> errors)
    throws LoginException {
    // Always throws, so getBasicAuthResponse never builds a context from an error reply.
    throw new InvalidLoginException("Errors occurred while trying to exception.", errors);
  }

  private NameValuePair[] computeRequestParams(BasicAuthRequest basicAuthRequest) {
    // Fixed order of client credentials, user credentials and grant_type=password; values are
    // passed as the request returns them, so a null getter result goes into its pair unchanged.
    NameValuePair[] basicAuthReqBody = new NameValuePair[5];
    basicAuthReqBody[0] =
      new BasicNameValuePair("client_id", basicAuthRequest.getClientId());
    basicAuthReqBody[1] =
      new BasicNameValuePair("client_secret", basicAuthRequest.getClientSecret());
    basicAuthReqBody[2] =
      new BasicNameValuePair("username", basicAuthRequest.getUsername());
    basicAuthReqBody[3] =
      new BasicNameValuePair("password", basicAuthRequest.getPassword());
    basicAuthReqBody[4] =
      new BasicNameValuePair("grant_type", "password");
    return basicAuthReqBody;
  }


}
