/*
 * Obtains a Salesforce session through the OAuth JWT bearer flow. establishConnection opens the
 * configured key store and signs a JWT with the consumer key, principal and the token endpoint's
 * base URL. It posts the JWT to the token endpoint and hands the parsed token to postAuthorization
 * for the partner connection. connect then adds bulk, metadata and Apex clients. The key store
 * stream is closed whether or not these steps succeed.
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
   * The grant type that the OAuth JWT bearer profile defines, sent together with the signed
   * assertion.
   */
  private static final String GRANT_TYPE = "urn:ietf:params:oauth:grant-type:jwt-bearer";
  private static final Logger logger = LoggerFactory.getLogger(OAuthJWTConnectionService.class);

  @Override
  public SalesForceConnectionDTO<OAuthTokenBearerParamBundle> connect(OAuthTokenBearerParamBundle parametersBundle)
      throws ConnectionException {
    // Called outside the try, so whatever these checks throw reaches the caller without the
    // rewrapping below.
    verifyProxy(parametersBundle);
    verifyApiVersion(parametersBundle);
    try {

      PartnerConnection partnerConnection = establishConnection(parametersBundle);
      BulkConnection bulkConnection = createBulkConnection(partnerConnection, parametersBundle);
      MetadataConnection metadataConnection = createMetadataConnection(partnerConnection, parametersBundle);
      ApexClient apexClient = createApexClient(partnerConnection, parametersBundle);
      SalesForceConnectionDTO<OAuthTokenBearerParamBundle> authSession =
          new SalesForceConnectionDTO<>(partnerConnection, bulkConnection, metadataConnection, apexClient);
      authSession.setAuthSessionId(getOAuth2AccessToken());
      authSession.setApiVersion(getApiVersion(parametersBundle));
      return authSession;
    } catch (Exception e) {
      // Failures from establishConnection already carry its fixed message, which is reused here.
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
      keyStoreStream = getKeyStoreResourceStream(keyStore);
      OAuthTokenGeneratorService oAuthTokenGeneratorService = new OAuthTokenGeneratorService();
      // The JWT is signed for the base URL derived from the endpoint, while the request itself is
      // posted to the full endpoint.
      String tokenEndpointBaseUrl = SalesforceUtils.computeBaseUrl(tokenEndpoint);
      String token = oAuthTokenGeneratorService.generateJWTToken(consumerKey, principal, tokenEndpointBaseUrl,
                                                                 keyStoreStream, storePassword.toCharArray());
      // Fills the inherited token and instance fields that postAuthorization checks and reads
      // next, so these two calls must stay in this order.
      sendAuthorizationRequestAndParseResponse(tokenEndpoint, GRANT_TYPE, token, bundle);
      return postAuthorization(bundle);
    } catch (Exception e) {
      logger.error("Failed establishing connection with salesforce", e);
      throw new ConnectionException("Failed establishing connection with salesforce", e);
    } finally {
      if (keyStoreStream != null) {
        // A close failure is only logged, so it never replaces the connection result or the
        // exception already being thrown.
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
    // Default used when no advanced params are given, so the endpoint path ends in
    // /services/Soap/u/41.0.
    return 41d;
  }

}
