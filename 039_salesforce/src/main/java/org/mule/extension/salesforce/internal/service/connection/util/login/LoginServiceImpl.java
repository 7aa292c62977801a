/*
 * Logs in with the OAuth password grant. The client id, client secret, username and password, plus
 * grant_type=password, are posted as a form to the request's URL. The response body is turned into
 * a map by the injected transformer, and that map is copied into an AuthenticationContext. A map
 * holding an "error" key ends in InvalidLoginException carrying the whole map, an unparsable body
 * ends in LoginException, and an IOException from the HTTP call is logged and rethrown as
 * LoginException.
 */
package org.mule.extension.salesforce.internal.service.connection.util.login;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.mule.extension.salesforce.internal.connection.HttpClientService;
import org.mule.extension.salesforce.internal.service.connection.util.login.exception.InvalidLoginException;
import org.mule.extension.salesforce.internal.service.connection.util.login.exception.LoginException;
import org.mule.extension.salesforce.internal.service.transport.transformer.Transformer;
import org.mule.extension.salesforce.internal.service.transport.transformer.exception.TransformException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginServiceImpl implements LoginService {

    private static final Logger logger = LoggerFactory.getLogger(LoginServiceImpl.class);

    private static final String APPLICATION_X_FORM = "application/x-www-form-urlencoded;charset=UTF-8";

    private static final String CONTENT_TYPE_HEADER = "Content-Type";

    /**
     * Sends the form POST; the stream it returns is what the transformer parses.
     */
    private HttpClientService httpClientService;

    /**
     * Turns the response body into a map from which keys such as access_token, instance_url and
     * issued_at are read.
     */
    private Transformer<InputStream, Map<String, Object>> inputStreamToMapTransformer;

    public LoginServiceImpl(HttpClientService httpClientService, Transformer<InputStream, Map<String, Object>> inputStreamToMapTransformer) {
        this.httpClientService = httpClientService;
        this.inputStreamToMapTransformer = inputStreamToMapTransformer;
    }

    @Override
    public AuthenticationContext login(BasicAuthRequest basicAuthRequest) throws LoginException {
        // Built before the try because building the fixed five-pair array throws nothing.
        NameValuePair[] basicAuthRequestBody = computeRequestParams(basicAuthRequest);

        InputStream responseStream;
        try {
            // The form content type tells the server how to read the five name-value pairs.
            Map<String, String> headers = getLoginHeaders();
            responseStream = httpClientService.sendPost(basicAuthRequest.getUrl(), basicAuthRequestBody, headers, null);
            // Parsing comes before any field is read, so a body that is not valid JSON fails here
            // with LoginException rather than later with a cast or lookup error.
            Map<String, Object> responseAsMap = processResponseStream(responseStream);
            return getBasicAuthResponse(responseAsMap);

        } catch (IOException e) {
            logger.error("Error accurred while trying to login.", e);
            // Only the message is passed on; the original exception is attached to the log line
            // above, not to the new LoginException.
            throw new LoginException(e.getMessage());
        }
    }

    private Map<String, String> getLoginHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put(CONTENT_TYPE_HEADER, APPLICATION_X_FORM);
        return headers;
    }

    private AuthenticationContext getBasicAuthResponse(Map<String, Object> responseAsMap) throws LoginException {
        // The error check runs before any field is copied. The helper always throws, so an
        // AuthenticationContext is only built from responses without an "error" key.
        if (responseAsMap.containsKey("error")) {
            processHttpInvalidStatusCodeException(responseAsMap);
        }
        AuthenticationContext authenticationContext = new AuthenticationContext();
        authenticationContext.setId((String) responseAsMap.get("id"));
        authenticationContext.setAccessToken((String) responseAsMap.get("access_token"));
        authenticationContext.setInstanceUrl((String) responseAsMap.get("instance_url"));
        // issued_at must be a string of epoch milliseconds. For example, "1700000000000" becomes
        // new Date(1700000000000L). A missing, non-numeric or non-string value throws an unchecked
        // exception that login does not catch.
        authenticationContext.setIssuedAt(new Date(Long.valueOf((String) responseAsMap.get("issued_at"))));
        authenticationContext.setSignature((String) responseAsMap.get("signature"));
        authenticationContext.setTokenType((String) responseAsMap.get("token_type"));

        return authenticationContext;
    }

    private Map<String, Object> processResponseStream(InputStream responseStream) throws LoginException {
        try {
            return inputStreamToMapTransformer.transform(responseStream);
        } catch (TransformException e) {
            logger.error("Invalid JSON came from server", e);
            throw new LoginException("Unable to parse JSON response", e);
        }
    }

    private void processHttpInvalidStatusCodeException(Map<String, Object> errors) throws LoginException {
        // Always throws, passing the full response map so callers can inspect every error field
        // the server returned.
        throw new InvalidLoginException("Errors occurred while trying to exception.", errors);
    }

    private NameValuePair[] computeRequestParams(BasicAuthRequest basicAuthRequest) {
        // The slots are in a fixed order: client_id, client_secret, username, password, then
        // grant_type. grant_type is always the literal "password", whatever the request holds.
        NameValuePair[] basicAuthReqBody = new NameValuePair[5];

        basicAuthReqBody[0] = new BasicNameValuePair("client_id", basicAuthRequest.getClientId());
        basicAuthReqBody[1] = new BasicNameValuePair("client_secret", basicAuthRequest.getClientSecret());
        basicAuthReqBody[2] = new BasicNameValuePair("username", basicAuthRequest.getUsername());
        basicAuthReqBody[3] = new BasicNameValuePair("password", basicAuthRequest.getPassword());
        basicAuthReqBody[4] = new BasicNameValuePair("grant_type", "password");

        return basicAuthReqBody;
    }
}
