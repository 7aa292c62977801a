/*
 * Supplies pooled SOAPConnection objects for the "oauth-user-pass" connection type. On each
 * connect call, the connection, advanced and proxy groups go into a new OAuthUserPassParamBundle.
 * That bundle is passed to the one service object created in the constructor. The partner, bulk,
 * metadata and Apex handles and the API version from the returned DTO are then copied onto a fresh
 * SOAPConnection. validate defers to the connection's isValid result, and disconnect only logs.
 */
package org.mule.extension.salesforce.internal.connection.provider;

import org.mule.extension.salesforce.api.param.OAuthAdvancedParams;
import org.mule.extension.salesforce.api.param.OAuthUserPassParams;
import org.mule.extension.salesforce.api.param.ProxySettingsParams;
import org.mule.extension.salesforce.api.param.bundle.OAuthUserPassParamBundle;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.service.connection.SalesForceConnectionDTO;
import org.mule.extension.salesforce.internal.service.connection.oauth.OAuthUserPasswordConnectionService;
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
@Alias("oauth-user-pass")
@DisplayName("OAuth Username Password")
@SuppressWarnings("squid:S1133")
public class OAuthUserPassConnectionProvider implements PoolingConnectionProvider<SOAPConnection> {
  private static final Logger logger = LoggerFactory.getLogger(OAuthUserPassConnectionProvider.class);

  /**
   * The Connection parameters that will be used to connect with the API
   **/
  @ParameterGroup(name = "Connection")
  @Placement(order = 1)
  private OAuthUserPassParams oAuthUserPassParams;

  /**
   * The Connection advanced parameters that will be used to customize the connection
   **/
  @ParameterGroup(name = "Advanced")
  @Placement(order = 2)
  private OAuthAdvancedParams oAuthAdvancedParams;

  /**
   * The Connection proxy settings parameters that will be used to customize the proxy connection to the API
   **/
  @ParameterGroup(name = "Proxy")
  @Placement(order = 4)
  private ProxySettingsParams proxySettingsParams;

  /**
   * Built once in the constructor and shared by all connect calls on this provider.
   */
  private OAuthUserPasswordConnectionService oAuthUserPasswordConnectionService;

  public OAuthUserPassConnectionProvider() {
    oAuthUserPasswordConnectionService = new OAuthUserPasswordConnectionService();
  }

  @Override
  public SOAPConnection connect() throws ConnectionException {
    // Each call builds a new bundle, so a connection is tied to the parameter values that were set
    // when it was made.
    OAuthUserPassParamBundle bundle = new OAuthUserPassParamBundle();
    bundle.setOAuthUserPassParams(oAuthUserPassParams);
    bundle.setConnectionAdvancedParams(oAuthAdvancedParams);
    bundle.setProxySettingsParams(proxySettingsParams);
    // If this call throws, the exception leaves connect at once and no SOAPConnection is created.
    SalesForceConnectionDTO session = oAuthUserPasswordConnectionService.connect(bundle);
    // The provider itself and the bundle travel with the connection. The remaining session handles
    // are set one at a time after construction.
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
    // Only logs a warning. The session objects held by the SOAPConnection are left untouched.
    logger.warn("Disconnect will be automatically performed by server. All good!");
  }

  @Override
  public ConnectionValidationResult validate(SOAPConnection soapSession) {
    // Success or failure follows isValid alone. The failure result has this fixed message and no
    // cause.
    if (soapSession.isValid()) {
      return ConnectionValidationResult.success();
    }
    return ConnectionValidationResult.failure("Connection is no longer valid", null);
  }

  /**
   * A replaced group only affects connections made afterwards, because existing ones were built
   * from an earlier bundle.
   */
  public void setOAuthUserPassParams(OAuthUserPassParams oAuthUserPassParams) {
    this.oAuthUserPassParams = oAuthUserPassParams;
  }

  public void setOAuthAdvancedParams(OAuthAdvancedParams oAuthAdvancedParams) {
    this.oAuthAdvancedParams = oAuthAdvancedParams;
  }

  public void setProxySettingsParams(ProxySettingsParams proxySettingsParams) {
    this.proxySettingsParams = proxySettingsParams;
  }
}
