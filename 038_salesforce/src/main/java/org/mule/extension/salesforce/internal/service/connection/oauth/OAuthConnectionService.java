/*
 * Builds a Salesforce session from a token already obtained by Mule's authorization-code OAuth
 * flow, without sending a token request of its own. connect copies the state's access token and
 * the constructor's instance URL into the inherited fields, then builds the partner connection
 * through postAuthorization. It writes the user id and token URL back into the bundle, then
 * creates bulk, metadata and Apex clients from the partner connection.
 */
package org.mule.extension.salesforce.internal.service.connection.oauth;

import com.sforce.async.BulkConnection;
import com.sforce.soap.metadata.MetadataConnection;
import com.sforce.soap.partner.PartnerConnection;

import org.mule.extension.salesforce.api.param.bundle.OAuth2ParamBundle;
import org.mule.extension.salesforce.api.utility.GetUserInfoResult;
import org.mule.extension.salesforce.internal.mapping.factory.MapperFactory;
import org.mule.extension.salesforce.internal.service.apex.util.ApexClient;
import org.mule.extension.salesforce.internal.service.connection.SalesForceConnectionDTO;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.connectivity.oauth.AuthorizationCodeState;

public class OAuthConnectionService extends AbstractOAuthConnectionService<OAuth2ParamBundle> {

  /**
   * Read at each connect call, so a state replaced through setAuthorizationCodeState supplies the
   * token for the next connection.
   */
  private AuthorizationCodeState authorizationCodeState;
  private String instanceUrl;

  public OAuthConnectionService(AuthorizationCodeState authorizationCodeState, String instanceUrl) {
    this.authorizationCodeState = authorizationCodeState;
    this.instanceUrl = instanceUrl;
  }

  @Override
  public SalesForceConnectionDTO<OAuth2ParamBundle> connect(OAuth2ParamBundle parametersBundle) throws ConnectionException {
    try {
      setOAuth2AccessToken(authorizationCodeState.getAccessToken());
      setOAuth2instanceId(instanceUrl);
      PartnerConnection partnerConnection = postAuthorization(parametersBundle);
      // Maps the partner connection's user info to GetUserInfoResult and stores its user id as the
      // bundle's user name, before the bundle is passed to the bulk, metadata and Apex factories.
      parametersBundle.setUserName(MapperFactory.dozerMapper().map(partnerConnection.getUserInfo(), GetUserInfoResult.class).getUserId());
      parametersBundle.setEndpoint(authorizationCodeState.getAccessTokenUrl());
      BulkConnection bulkConnection = createBulkConnection(partnerConnection, parametersBundle);
      MetadataConnection metadataConnection = createMetadataConnection(partnerConnection, parametersBundle);
      ApexClient apexClient = createApexClient(partnerConnection, parametersBundle);
      SalesForceConnectionDTO<OAuth2ParamBundle> authSession =
          new SalesForceConnectionDTO<>(partnerConnection, bulkConnection, metadataConnection, apexClient);
      authSession.setAuthSessionId(getOAuth2AccessToken());
      authSession.setApiVersion(getApiVersion(parametersBundle));
      return authSession;
    } catch (Exception e) {
      throw new ConnectionException("Failed establishing connection with salesforce", e);
    }
  }

  @Override
  public Double getApiVersion(OAuth2ParamBundle parametersBundle) {
    return parametersBundle.getConnectionAdvancedParams().getApiVersion();
  }

  public void setAuthorizationCodeState(AuthorizationCodeState authorizationCodeState) {
    this.authorizationCodeState = authorizationCodeState;
  }
}
