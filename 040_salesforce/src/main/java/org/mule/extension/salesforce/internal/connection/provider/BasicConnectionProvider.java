package org.mule.extension.salesforce.internal.connection.provider;

import org.mule.extension.salesforce.api.param.BasicAuthUserPassAdvancedParams;
import org.mule.extension.salesforce.api.param.BasicAuthUserPassParams;
import org.mule.extension.salesforce.api.param.ProxySettingsParams;
import org.mule.extension.salesforce.api.param.bundle.BasicParamsBundle;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.service.connection.SalesForceConnectionDTO;
import org.mule.extension.salesforce.internal.service.connection.basic.BasicConnectionService;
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
@Alias("basic")
@DisplayName("Username Password") // This is the title shown in the Connection selector
@SuppressWarnings("squid:S1133")
public class BasicConnectionProvider implements PoolingConnectionProvider<SOAPConnection> {

  /**
   * Shared by all instances of this provider. Every connect() logs at info level and every
   * disconnect() logs at warn level.
   */
  private static final Logger logger = LoggerFactory.getLogger(BasicConnectionProvider.class);

  /**
   * The Connection parameters that will be used to connect with the API
   **/
  // For each connection parameter, its UI visibility is configured.
  @ParameterGroup(name = "Connection")
  @Placement(order = 1)
  private BasicAuthUserPassParams basicAuthUserPassParams;

  /**
   * The Connection advanced parameters that will be used to customize the connection with the API
   **/
  // For each connection advanced parameter, its UI visibility is configured.
  @ParameterGroup(name = "Advanced")
  @Placement(order = 2)
  private BasicAuthUserPassAdvancedParams connectionAdvancedParamsWithSession;

  /**
   * The Connection proxy settings parameters that will be used to customize the proxy connection to the API
   **/
  // For each proxy parameter, its UI visibility is configured.
  @ParameterGroup(name = "Proxy")
  @Placement(order = 4)
  private ProxySettingsParams proxySettingsParams;

  /**
   * Created once in the constructor and reused by every connect() call on this provider instance.
   */
  private BasicConnectionService basicConnectionService;

  public BasicConnectionProvider(){
    this.basicConnectionService = new BasicConnectionService();
  }

  /**
   * Builds a new bundle on each call, so pooled connections never share a bundle object. All three
   * groups must be set on the bundle before the service call, because the bundle is the only input
   * the service receives. If the service throws, no connection is built.
   */
  @Override
  public SOAPConnection connect() throws ConnectionException {
    BasicParamsBundle bundle = new BasicParamsBundle();
    bundle.setConnectionAuthParams(basicAuthUserPassParams);
    bundle.setConnectionAdvancedParamsWithSession(connectionAdvancedParamsWithSession);
    bundle.setProxySettingsParams(proxySettingsParams);
    SalesForceConnectionDTO session = basicConnectionService.connect(bundle);
    // The same bundle instance goes into the constructor here and again through setParamsBundle
    // below.
    SOAPConnection soapConnection = new SOAPConnection(this, bundle, session.getPartnerConnection());
    soapConnection.setBulkConnection(session.getBulkConnection());
    soapConnection.setApiVersion(session.getApiVersion());
    soapConnection.setParamsBundle(bundle);
    soapConnection.setMetadataConnection(session.getMetadataConnection());
    soapConnection.setApexClient(session.getApexClient());
    logger.info("Connection established.");
    return soapConnection;
  }

  /**
   * This only logs. The connection object is not closed or released here.
   */
  @Override
  public void disconnect(SOAPConnection soapSession) {
    logger.warn("Disconnect will be automatically performed by server. All good!");
  }

  /**
   * On failure, the result carries only the message and no cause exception.
   */
  @Override
  public ConnectionValidationResult validate(SOAPConnection soapSession) {
    if (soapSession.isValid()) {
      return ConnectionValidationResult.success();
    }
    return ConnectionValidationResult.failure("Connection is no longer valid", null);
  }

  /**
   * The new group is read only by later connect() calls. Connections built earlier keep the bundle
   * that references the old object.
   */
  public void setBasicAuthUserPassParams(BasicAuthUserPassParams basicAuthUserPassParams) {
    this.basicAuthUserPassParams = basicAuthUserPassParams;
  }

  public void setConnectionAdvancedParamsWithSession(
      BasicAuthUserPassAdvancedParams connectionAdvancedParamsWithSession) {
    this.connectionAdvancedParamsWithSession = connectionAdvancedParamsWithSession;
  }

  public void setProxySettingsParams(ProxySettingsParams proxySettingsParams) {
    this.proxySettingsParams = proxySettingsParams;
  }
}
