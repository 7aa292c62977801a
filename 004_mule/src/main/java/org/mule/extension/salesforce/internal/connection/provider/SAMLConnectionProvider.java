/*
 * Opens a Salesforce SOAP connection through OAuth SAML and hands it to the Mule runtime as a
 * connection provider. The runtime fills the four parameter groups, and connect packs them into
 * one bundle for the SAML connection service. The session that comes back supplies the partner,
 * bulk and metadata connections, the API version and the Apex client, which are all copied onto a
 * new SOAPConnection. Disconnecting only logs, and validation defers to the connection's own
 * check.
 */
package org.mule.extension.salesforce.internal.connection.provider;

import org.mule.extension.salesforce.api.param.ApexSettingsParams;
import org.mule.extension.salesforce.api.param.OAuthAdvancedParams;
import org.mule.extension.salesforce.api.param.OAuthParams;
import org.mule.extension.salesforce.api.param.ProxySettingsParams;
import org.mule.extension.salesforce.api.param.bundle.OAuthTokenBearerParamBundle;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.service.connection.SalesForceConnectionDTO;
import org.mule.extension.salesforce.internal.service.connection.oauth.OAuthSAMLConnectionService;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link ConnectionProvider} that creates a {@link SOAPConnection} through the OAuth SAML connection service.
 */
@Alias("oauth-saml")
@DisplayName("OAuth SAML")
public class SAMLConnectionProvider implements ConnectionProvider<SOAPConnection> {

  private static final Logger logger = LoggerFactory.getLogger(SAMLConnectionProvider.class);

  @ParameterGroup(name = "Connection")
  @Placement(order = 1)
  private OAuthParams oAuthParams;

  @ParameterGroup(name = "Advanced")
  @Placement(order = 2)
  private OAuthAdvancedParams oAuthAdvancedParams;

  @ParameterGroup(name = "Apex")
  @Placement(order = 3)
  private ApexSettingsParams appexSettingsParams;

  @ParameterGroup(name = "Proxy")
  @Placement(order = 3)
  private ProxySettingsParams proxySettingsParams;

  /**
   * One service instance per provider, created with the object, so every connect call on this
   * provider goes through it.
   */
  private OAuthSAMLConnectionService samlConnectionService = new OAuthSAMLConnectionService();

  @Override
  public SOAPConnection connect() throws ConnectionException {

    // The same bundle object goes to the service and is stored on the connection, so the
    // connection keeps the parameters it was built from.
    OAuthTokenBearerParamBundle bundle = new OAuthTokenBearerParamBundle();
    bundle.setOauthParams(oAuthParams);
    bundle.setConnectionAdvancedParams(oAuthAdvancedParams);
    bundle.setApexSettingsParams(appexSettingsParams);
    bundle.setProxySettingsParams(proxySettingsParams);

    // A ConnectionException from this call leaves connect before any connection is built.
    SalesForceConnectionDTO session = samlConnectionService.connect(bundle);

    // The partner connection is the one required at construction; the remaining session parts are
    // attached by setters.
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
    // The session is not terminated here; it expires on the server.
    logger.warn("Disconnect will be automatically performed by server. All good!");
  }

  @Override
  public ConnectionValidationResult validate(SOAPConnection soapSession) {
    // The result rests only on isValid; the failure below passes null as its cause.
    if (soapSession.isValid()) {
      return ConnectionValidationResult.success();
    } else {
      return ConnectionValidationResult.failure("Connection is no longer valid", null);
    }
  }

  /**
   * Connect reads whatever these fields hold at the moment it runs, so values set here take effect
   * only on the next connect.
   */
  public void setoAuthParams(OAuthParams oAuthParams) {
    this.oAuthParams = oAuthParams;
  }

  public void setoAuthAdvancedParams(OAuthAdvancedParams oAuthAdvancedParams) {
    this.oAuthAdvancedParams = oAuthAdvancedParams;
  }

  public void setAppexSettingsParams(ApexSettingsParams appexSettingsParams) {
    this.appexSettingsParams = appexSettingsParams;
  }

  public void setProxySettingsParams(ProxySettingsParams proxySettingsParams) {
    this.proxySettingsParams = proxySettingsParams;
  }
}
