/*
 * Connects with the OAuth username-password flow. connect builds a login service from the bundle's
 * proxy and timeout settings and a JSON-to-map transformer, and sends it the consumer key, secret,
 * URL and credentials. The access token and instance URL from the login reply go into the
 * inherited fields for postAuthorization. The resulting partner connection then yields the bulk,
 * metadata and Apex clients returned in the connection object.
 */
package org.mule.extension.salesforce.internal.service.connection.oauth;

import com.sforce.async.BulkConnection;
import com.sforce.soap.metadata.MetadataConnection;
import com.sforce.soap.partner.PartnerConnection;

import org.apache.commons.lang3.StringUtils;
import org.mule.extension.salesforce.api.param.bundle.OAuthUserPassParamBundle;
import org.mule.extension.salesforce.internal.connection.HttpClientService;
import org.mule.extension.salesforce.internal.service.apex.util.ApexClient;
import org.mule.extension.salesforce.internal.service.connection.SalesForceConnectionDTO;
import org.mule.extension.salesforce.internal.service.connection.util.login.AuthenticationContext;
import org.mule.extension.salesforce.internal.service.connection.util.login.BasicAuthRequest;
import org.mule.extension.salesforce.internal.service.connection.util.login.LoginService;
import org.mule.extension.salesforce.internal.service.connection.util.login.LoginServiceImpl;
import org.mule.extension.salesforce.internal.service.transport.transformer.JsonInputStreamToMap;
import org.mule.runtime.api.connection.ConnectionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthUserPasswordConnectionService extends AbstractOAuthConnectionService<OAuthUserPassParamBundle> {

  private static final Logger logger = LoggerFactory.getLogger(OAuthUserPasswordConnectionService.class);

  @Override
  public SalesForceConnectionDTO<OAuthUserPassParamBundle> connect(OAuthUserPassParamBundle parametersBundle)
      throws ConnectionException {

    // Run before the try, so failures from these checks reach the caller unwrapped.
    verifyProxy(parametersBundle);
    verifyApiVersion(parametersBundle);
    // Built outside the try, so an exception while reading the proxy or timeout settings is not
    // rewrapped with the fixed message below.
    LoginService loginService =
        new LoginServiceImpl(new HttpClientService(parametersBundle.getProxyHost(), parametersBundle.getProxyPort(),
                                                   parametersBundle.getProxyUsername(),
                                                   parametersBundle.getProxyPassword(),
                                                   parametersBundle.getConnectionAdvancedParams().getConnectionTimeout(),
                                                   parametersBundle.getConnectionAdvancedParams().getReadTimeout()),
                             new JsonInputStreamToMap());
    try {
      AuthenticationContext authenticationContext = loginService.login(buildBasicAuthRequest(parametersBundle));
      // The login reply supplies both values that postAuthorization checks for null before
      // building the connection.
      setOAuth2AccessToken(authenticationContext.getAccessToken());
      setOAuth2instanceId(authenticationContext.getInstanceUrl());
      PartnerConnection partnerConnection = postAuthorization(parametersBundle);

      BulkConnection bulkConnection = createBulkConnection(partnerConnection, parametersBundle);
      MetadataConnection metadataConnection = createMetadataConnection(partnerConnection, parametersBundle);
      ApexClient apexClient = createApexClient(partnerConnection, parametersBundle);
      SalesForceConnectionDTO<OAuthUserPassParamBundle> authSession =
          new SalesForceConnectionDTO<OAuthUserPassParamBundle>(partnerConnection, bulkConnection, metadataConnection, apexClient);
      
      // The session id recorded on the result is the login access token, the same value used as
      // the SOAP session id.
      authSession.setAuthSessionId(getOAuth2AccessToken());
      authSession.setApiVersion(getApiVersion(parametersBundle));
      return authSession;

    } catch (Exception e) {
      // Logs and rewraps every failure, from the login call to the client creation, under one
      // fixed message with the cause attached.
      logger.error("Failed establishing connection with salesforce", e);
      throw new ConnectionException("Failed establishing connection with salesforce", e);
    }
  }

  /**
   * Copies the consumer key, secret, login URL and username from the bundle into the request
   * passed to the login service.
   */
  private BasicAuthRequest buildBasicAuthRequest(OAuthUserPassParamBundle bundle) {
    BasicAuthRequest basicAuthRequest = new BasicAuthRequest();
    basicAuthRequest.setClientId(bundle.getoAuthUserPassParams().getConsumerKey());
    basicAuthRequest.setClientSecret(bundle.getoAuthUserPassParams().getConsumerSecret());
    basicAuthRequest.setUrl(bundle.getUrl());
    basicAuthRequest.setUsername(bundle.getoAuthUserPassParams().getUsername());
    // The security token is appended to the password, and a null token becomes an empty string:
    // password "pw" with token "TOK" gives "pwTOK", while a null token leaves "pw".
    basicAuthRequest.setPassword(bundle.getoAuthUserPassParams().getPassword()
        + StringUtils.defaultString(bundle.getoAuthUserPassParams().getSecurityToken()));
    return basicAuthRequest;
  }

  @Override
  public Double getApiVersion(OAuthUserPassParamBundle parametersBundle) {
    return parametersBundle.getConnectionAdvancedParams().getApiVersion();
  }

}
