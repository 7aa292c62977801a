/*
 * Connects with the OAuth SAML bearer flow. A SAML assertion signed with a key from the configured
 * key store is exchanged at the token endpoint for an access token and instance URL, which the
 * inherited postAuthorization turns into a partner connection. connect runs the inherited proxy
 * and version checks, then establishConnection, then derives bulk, metadata and Apex clients. The
 * key store stream is opened and closed inside establishConnection.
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

public class OAuthSAMLConnectionService extends AbstractOAuthConnectionService<OAuthTokenBearerParamBundle> {

  /**
   * Sent as the grant_type form value, with the generated SAML assertion as the assertion field.
   */
  private static final String GRANT_TYPE = "urn:ietf:params:oauth:grant-type:saml2-bearer";
  private static final Logger logger = LoggerFactory.getLogger(OAuthSAMLConnectionService.class);


  /**
   * OAuth with SAML Bearer assertions.
   */
  @Override
  public SalesForceConnectionDTO<OAuthTokenBearerParamBundle> connect(OAuthTokenBearerParamBundle parametersBundle)
      throws ConnectionException {
    
    // These checks sit outside the try, so their exceptions are not rewrapped with the cause's
    // message below.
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
      throw new ConnectionException(e.getMessage(), e);
    }
  }

  private PartnerConnection establishConnection(OAuthTokenBearerParamBundle bundle) throws ConnectionException {

    InputStream keyStoreStream = null;

    try {
      String principal = bundle.getOauthParams().getPrincipal();
      String consumerKey = bundle.getOauthParams().getConsumerKey();
      String tokenEndpoint = bundle.getOauthParams().getTokenEndpoint();
      String keyStore = bundle.getOauthParams().getKeyStore();
      String storePassword = bundle.getOauthParams().getStorePassword();
      // Null for a relative name absent from the classpath; FileNotFoundException for a missing
      // absolute path, wrapped by the catch.
      keyStoreStream = getKeyStoreResourceStream(keyStore);

      OAuthTokenGeneratorService oAuthTokenGeneratorService = new OAuthTokenGeneratorService();
      String tokenEndpointBaseUrl = SalesforceUtils.computeBaseUrl(tokenEndpoint);
      // Unlike the JWT flow, the generator receives both the computed base URL and the full token
      // endpoint.
      String token =
          oAuthTokenGeneratorService.generateSAMLToken(consumerKey, principal, tokenEndpointBaseUrl, tokenEndpoint,
                                                       keyStoreStream, storePassword.toCharArray());
      // Must precede postAuthorization, which reads the token and instance URL stored by this
      // call.
      sendAuthorizationRequestAndParseResponse(tokenEndpoint, GRANT_TYPE, token, bundle);
      return postAuthorization(bundle);
    } catch (Exception e) {
      logger.error("Failed establishing connection with salesforce", e);
      throw new ConnectionException("Failed establishing connection with salesforce", e);
    } finally {
      // Closing here covers success and failure alike; a close error is logged so it does not
      // override the outcome.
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
    // Reads the version straight from the advanced params, with no default applied.
    return parametersBundle.getConnectionAdvancedParams().getApiVersion();
  }
}
