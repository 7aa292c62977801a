/*
 * Supplies pooled SOAPConnection objects for the "oauth-saml" connection type. It fills the same
 * OAuthTokenBearerParamBundle type as the JWT provider but hands it to a different service,
 * created once in the constructor. Each connect call copies the partner, bulk, metadata and Apex
 * handles plus the API version from the returned DTO onto a new SOAPConnection. validate relies on
 * isValid and disconnect only logs. Here the proxy group is placed third, directly after the
 * advanced group.
 */
package org.mule.extension.salesforce.internal.connection.provider;

import org.mule.extension.salesforce.api.param.OAuthAdvancedParams;
import org.mule.extension.salesforce.api.param.OAuthParams;
import org.mule.extension.salesforce.api.param.ProxySettingsParams;
import org.mule.extension.salesforce.api.param.bundle.OAuthTokenBearerParamBundle;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.service.connection.SalesForceConnectionDTO;
import org.mule.extension.salesforce.internal.service.connection.oauth.OAuthSAMLConnectionService;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.api.connection.PoolingConnectionProvider;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Disable mule-correct-access-modifiers
@Alias("oauth-saml")
@DisplayName("OAuth SAML")
@SuppressWarnings("squid:S1133")
public class SAMLConnectionProvider implements PoolingConnectionProvider<SOAPConnection> {

  private static final Logger logger = LoggerFactory.getLogger(SAMLConnectionProvider.class);

  /**
   * The Connection parameters that will be used to connect with the API
   **/
  @ParameterGroup(name = "Connection")
  @Placement(order = 1)
  private OAuthParams oAuthParams;

  /**
   * Advanced settings for the connection. The group is shown second, between the connection and
   * proxy groups.
   */
  @ParameterGroup(name = "Advanced")
  @Placement(order = 2)
  private OAuthAdvancedParams oAuthAdvancedParams;

  /**
   * The Connection proxy settings parameters that will be used to customize the proxy connection to the API
   **/
  @ParameterGroup(name = "Proxy")
  @Placement(order = 3)
  private ProxySettingsParams proxySettingsParams;

  /**
   * One service object, made in the constructor, handles every connect call for this provider.
   */
  private OAuthSAMLConnectionService samlConnectionService;

  public SAMLConnectionProvider() {
    this.samlConnectionService = new OAuthSAMLConnectionService();
  }

  @Override
  public SOAPConnection connect() throws ConnectionException {
    // A fresh bundle per call captures the current field values. Unset groups go in as null.
    OAuthTokenBearerParamBundle bundle = new OAuthTokenBearerParamBundle();
    bundle.setOauthParams(oAuthParams);
    bundle.setConnectionAdvancedParams(oAuthAdvancedParams);
    bundle.setProxySettingsParams(proxySettingsParams);
    // An exception from the service ends connect here, before any SOAPConnection is built.
    SalesForceConnectionDTO session = samlConnectionService.connect(bundle);
    // The connection holds this provider and the bundle along with the partner connection. The
    // other handles are set below.
    SOAPConnection soapConnection = new SOAPConnection(this, bundle, session.getPartnerConnection());
    soapConnection.setBulkConnection(session.getBulkConnection());
    soapConnection.setApiVersion(session.getApiVersion());
    soapConnection.setParamsBundle(bundle);
    soapConnection.setMetadataConnection(session.getMetadataConnection());
    soapConnection.setApexClient(session.getApexClient());
    logger.info("Connection established.");
    return soapConnection;
  }

  @Override
  public void disconnect(SOAPConnection soapSession) {
    // Logs only. Nothing held by the connection is closed.
    logger.warn("Disconnect will be automatically performed by server. All good!");
  }

  @Override
  public ConnectionValidationResult validate(SOAPConnection soapSession) {
    // The outcome depends only on SOAPConnection.isValid. A false value gives a failure with this
    // message and no cause.
    if (soapSession.isValid()) {
      return ConnectionValidationResult.success();
    }
    return ConnectionValidationResult.failure("Connection is no longer valid", null);
  }

  /**
   * Replaced groups take effect at the next connect. Connections already built keep the bundle
   * they were made with.
   */
  public void setoAuthParams(OAuthParams oAuthParams) {
    this.oAuthParams = oAuthParams;
  }

  public void setoAuthAdvancedParams(OAuthAdvancedParams oAuthAdvancedParams) {
    this.oAuthAdvancedParams = oAuthAdvancedParams;
  }

  public void setProxySettingsParams(ProxySettingsParams proxySettingsParams) {
    this.proxySettingsParams = proxySettingsParams;
  }
}
