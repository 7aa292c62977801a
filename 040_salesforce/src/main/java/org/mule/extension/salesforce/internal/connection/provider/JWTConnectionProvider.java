/*
 * Supplies the runtime with pooled SOAPConnection objects for the "oauth-jwt" connection type. On
 * each connect call, the three configured parameter groups go into a fresh
 * OAuthTokenBearerParamBundle. That bundle goes to the single service instance made in the
 * constructor. The partner, bulk, metadata and Apex handles and the API version from the returned
 * DTO are then copied onto a new SOAPConnection. validate only checks the connection's own isValid
 * result, and disconnect does nothing but log. The setters let the parameter groups be assigned
 * directly instead of through the runtime's parameter injection.
 */
package org.mule.extension.salesforce.internal.connection.provider;

import org.mule.extension.salesforce.api.param.OAuthAdvancedParams;
import org.mule.extension.salesforce.api.param.OAuthParams;
import org.mule.extension.salesforce.api.param.ProxySettingsParams;
import org.mule.extension.salesforce.api.param.bundle.OAuthTokenBearerParamBundle;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.service.connection.SalesForceConnectionDTO;
import org.mule.extension.salesforce.internal.service.connection.oauth.OAuthJWTConnectionService;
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
@Alias("oauth-jwt")
@DisplayName("OAuth JWT")
@SuppressWarnings("squid:S1133")
public class JWTConnectionProvider implements PoolingConnectionProvider<SOAPConnection> {

  private static final Logger logger = LoggerFactory.getLogger(JWTConnectionProvider.class);

  /**
   * The Connection parameters that will be used to connect with the API
   **/
  @ParameterGroup(name = "Connection")
  @Placement(order = 1)
  private OAuthParams oAuthParams;

  /**
   * The Connection advanced parameters that will be used to customize the connection
   **/
  @ParameterGroup(name = "Advanced")
  @Placement(order = 2)
  private OAuthAdvancedParams connectionAdvancedParams;

  /**
   * The Connection proxy settings parameters that will be used to customize the proxy connection to the API
   **/
  @ParameterGroup(name = "Proxy")
  @Placement(order = 4)
  private ProxySettingsParams proxySettingsParams;

  /**
   * Created once per provider and reused by every connect call, so every connection this provider
   * makes goes through the same service object.
   */
  private OAuthJWTConnectionService jwtConnectionService;
  

  public JWTConnectionProvider() {
    this.jwtConnectionService = new OAuthJWTConnectionService();
  }
  
  @Override
  public SOAPConnection connect() throws ConnectionException {
    // A new bundle is built on every call from the field values as they are right now. A parameter
    // group that was never set reaches its bundle setter as null.
    OAuthTokenBearerParamBundle bundle = new OAuthTokenBearerParamBundle();
    bundle.setOauthParams(oAuthParams);
    bundle.setConnectionAdvancedParams(connectionAdvancedParams);
    bundle.setProxySettingsParams(proxySettingsParams);
    // If the service throws, the method exits here before any SOAPConnection is built, so a failed
    // login leaves nothing behind.
    SalesForceConnectionDTO session = jwtConnectionService.connect(bundle);
    // The connection keeps this provider and the bundle next to the partner connection. The other
    // session handles are attached one by one in the lines that follow.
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
    // Only logs. Nothing on the SOAPConnection is closed or cleared here.
    logger.warn("Disconnect will be automatically performed by server. All good!");
  }

  @Override
  public ConnectionValidationResult validate(SOAPConnection soapSession) {
    // The result depends only on what SOAPConnection.isValid reports. A false result becomes a
    // failure with this message and no exception cause.
    if (soapSession.isValid()) {
      return ConnectionValidationResult.success();
    }
    return ConnectionValidationResult.failure("Connection is no longer valid", null);
  }

  public void setoAuthParams(OAuthParams oAuthParams) {
    this.oAuthParams = oAuthParams;
  }

  public void setConnectionAdvancedParams(OAuthAdvancedParams connectionAdvancedParams) {
    this.connectionAdvancedParams = connectionAdvancedParams;

  }

  public void setProxySettingsParams(ProxySettingsParams proxySettingsParams) {
    this.proxySettingsParams = proxySettingsParams;
  }
}
