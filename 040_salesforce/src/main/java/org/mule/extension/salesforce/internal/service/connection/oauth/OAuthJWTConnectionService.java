/*
 * Connects with the OAuth JWT bearer flow. A JWT signed with a key from the configured key store
 * is exchanged at the token endpoint for an access token and instance URL, which the inherited
 * postAuthorization turns into a partner connection. connect runs the inherited proxy and version
 * checks, then establishConnection, then creates bulk, metadata and Apex clients from that
 * connection. establishConnection opens the key store stream and closes it on every path.
 */
package org.mule.extension.salesforce.internal.service.connection.oauth;

import com.sforce.async.BulkConnection;
import com.sforce.soap.metadata.MetadataConnection;
import com.sforce.soap.partner.PartnerConnection;

import java.io.IOException;
import java.io.InputStream;

import org.mule.extension.salesforce.api.param.bundle.OAuthTokenBearerParamBundle;
import org.mule.extension.salesforce.internal.service.apex.util.ApexClient;
import org.mule.extension.salesforce.internal.service.connection.SalesForceConnectionDTO;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;
import org.mule.runtime.api.connection.ConnectionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthJWTConnectionService extends AbstractOAuthConnectionService<OAuthTokenBearerParamBundle> {

  /**
   * Sent as the grant_type form value next to the signed JWT, which goes in the assertion field.
   */
  private static final String GRANT_TYPE = "urn:ietf:params:oauth:grant-type:jwt-bearer";
  private static final Logger logger = LoggerFactory.getLogger(OAuthJWTConnectionService.class);

  /**
   * OAuth With JWT Bearer Tokens.
   */

  @Override
  public SalesForceConnectionDTO<OAuthTokenBearerParamBundle> connect(OAuthTokenBearerParamBundle parametersBundle)
      throws ConnectionException {

    // Both checks run outside the try, so their exceptions propagate without the rewrapping below.
    verifyProxy(parametersBundle);
    verifyApiVersion(parametersBundle);
    try {
      PartnerConnection partnerConnection = establishConnection(parametersBundle);
      BulkConnection bulkConnection = createBulkConnection(partnerConnection, parametersBundle);
      MetadataConnection metadataConnection = createMetadataConnection(partnerConnection, parametersBundle);
      ApexClient apexClient = createApexClient(partnerConnection, parametersBundle);
      SalesForceConnectionDTO<OAuthTokenBearerParamBundle> authSession =
          new SalesForceConnectionDTO<OAuthTokenBearerParamBundle>(partnerConnection, bulkConnection, metadataConnection, apexClient);

      authSession.setAuthSessionId(getOAuth2AccessToken());
      authSession.setApiVersion(getApiVersion(parametersBundle));
      return authSession;
    } catch (Exception e) {
      // Reuses the cause's message, so failures from establishConnection keep its fixed text.
      throw new ConnectionException(e.getMessage(), e);
    }
  }

  protected PartnerConnection establishConnection(OAuthTokenBearerParamBundle bundle) throws ConnectionException {

    InputStream keyStoreStream = null;

    try {
      String principal = bundle.getOauthParams().getPrincipal();
      String consumerKey = bundle.getOauthParams().getConsumerKey();
      String tokenEndpoint = bundle.getOauthParams().getTokenEndpoint();
      String keyStore = bundle.getOauthParams().getKeyStore();
      String storePassword = bundle.getOauthParams().getStorePassword();
      // A relative name not found on the classpath yields null here; a missing absolute path
      // throws FileNotFoundException, which the catch wraps.
      keyStoreStream = getKeyStoreResourceStream(keyStore);

      OAuthTokenGeneratorService oAuthTokenGeneratorService = new OAuthTokenGeneratorService();
      // The JWT receives only the base URL computed from the token endpoint, while the POST itself
      // goes to the full tokenEndpoint.
      String tokenEndpointBaseUrl = SalesforceUtils.computeBaseUrl(tokenEndpoint);
      String token =
          oAuthTokenGeneratorService.generateJWTToken(consumerKey, principal, tokenEndpointBaseUrl, keyStoreStream,
                                                      storePassword.toCharArray());

      // Fills the token and instance fields that postAuthorization checks next, so these two calls
      // must stay in this order.
      sendAuthorizationRequestAndParseResponse(tokenEndpoint, GRANT_TYPE, token, bundle);
      return postAuthorization(bundle);
    } catch (Exception e) {
      logger.error("Failed establishing connection with salesforce", e);
      throw new ConnectionException("Failed establishing connection with salesforce", e);
    } finally {
      // A close failure is only logged, so it neither hides the returned connection nor replaces
      // an exception already thrown.
      if (keyStoreStream != null) {
        try {
          keyStoreStream.close();
        } catch (IOException e) {
          logger.error("Failed closing key store stream", e);
        }
      }
    }
  }

  @Override
  public Double getApiVersion(OAuthTokenBearerParamBundle parametersBundle) {
    if (parametersBundle.getConnectionAdvancedParams() != null) {
      return parametersBundle.getConnectionAdvancedParams().getApiVersion();
    }
    // Falls back to 39 when no advanced params are configured, instead of dereferencing null.
    return 39d;
  }
}
