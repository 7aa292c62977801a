/*
 * Connects with tokens from an OAuth authorization code grant that the runtime has already
 * completed. setAuthorizationCodeState must be called before connect. connect copies the state's
 * access token and access token URL into the inherited fields and builds the partner connection.
 * It then records the user id and endpoint on the bundle and derives the bulk, metadata and Apex
 * clients from that connection.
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
   * If never set, connect hits a NullPointerException that the catch below rewraps as
   * ConnectionException.
   */
  private AuthorizationCodeState authorizationCodeState;

  /**
   * Authentication using the state of an OAuth authorization code grant.
   */

  @Override
  public SalesForceConnectionDTO<OAuth2ParamBundle> connect(OAuth2ParamBundle parametersBundle)
      throws ConnectionException {
    try {
      setOAuth2AccessToken(authorizationCodeState.getAccessToken());
      // The access token URL is stored as the instance value, so its host becomes the SOAP
      // endpoint host in createPartnerConnection.
      setOAuth2instanceId(authorizationCodeState.getAccessTokenUrl());

      PartnerConnection partnerConnection = postAuthorization(parametersBundle);

      // A remote getUserInfo call, mapped with the dozer mapper only to take the user id, which is
      // stored as the bundle's user name; its failures also end in the catch below.
      parametersBundle.setUserName(MapperFactory.dozerMapper().map(partnerConnection.getUserInfo(), GetUserInfoResult.class)
          .getUserId());

      // Set before the bulk, metadata and Apex clients are created, since each of them receives
      // this bundle.
      parametersBundle.setEndpoint(authorizationCodeState.getAccessTokenUrl());

      BulkConnection bulkConnection = createBulkConnection(partnerConnection, parametersBundle);
      MetadataConnection metadataConnection = createMetadataConnection(partnerConnection, parametersBundle);
      ApexClient apexClient = createApexClient(partnerConnection, parametersBundle);
      SalesForceConnectionDTO<OAuth2ParamBundle> authSession =
          new SalesForceConnectionDTO<OAuth2ParamBundle>(partnerConnection, bulkConnection, metadataConnection, apexClient);

      authSession.setAuthSessionId(getOAuth2AccessToken());
      authSession.setApiVersion(getApiVersion(parametersBundle));
      return authSession;
    } catch (Exception e) {
      // Every failure, including ConnectionException from postAuthorization, gets this fixed
      // message, with the original kept as the cause.
      throw new ConnectionException("Failed establishing connection with salesforce", e);
    }
  }

  @Override
  public Double getApiVersion(OAuth2ParamBundle parametersBundle) {
    return parametersBundle.getConnectionAdvancedParams().getApiVersion();
  }

  /**
   * @param authorizationCodeState the authorizationCodeState to set
   */
  public void setAuthorizationCodeState(AuthorizationCodeState authorizationCodeState) {
    this.authorizationCodeState = authorizationCodeState;
  }

}
