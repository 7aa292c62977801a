/*
 * Opens a Salesforce partner SOAP session from a username, password and optional security token,
 * plus advanced settings for the service endpoint, session id, timeouts and client id.
 * createPartnerConnection fills a ConnectorConfig with the shared settings from the superclass,
 * then with the credentials and endpoints, and passes it to the SOAP library's Connector. Both
 * parameter groups must be set, by the runtime or through the setters, before any method here
 * reads them. getApiVersion derives a numeric API version from the last path segment of the
 * endpoint URL and falls back to a recommended default.
 */
package org.mule.extension.salesforce.internal.connection.provider;

import com.sforce.soap.partner.Connector;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.fault.ApiFault;
import com.sforce.ws.ConnectorConfig;

import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.mule.extension.salesforce.api.error.ConnectivityErrorType;
import org.mule.extension.salesforce.api.param.BasicAuthUserPassAdvancedParams;
import org.mule.extension.salesforce.api.param.BasicAuthUserPassParams;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.PoolingConnectionProvider;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Alias("basic")
@DisplayName("Username Password")
public class BasicConnectionProvider extends AbstractConnectionProvider implements PoolingConnectionProvider<SOAPConnection> {

  private static final Logger logger = LoggerFactory.getLogger(BasicConnectionProvider.class);

  @ParameterGroup(name = "Connection")
  @Placement(order = 1)
  private BasicAuthUserPassParams basicAuthUserPassParams;

  @ParameterGroup(name = "Advanced")
  @Placement(order = 2)
  private BasicAuthUserPassAdvancedParams connectionAdvancedParamsWithSession;

  /**
   * The superclass fills the config first, so the username, password and endpoints set afterwards
   * override anything it put in those fields. Every failure leaves this method as a Mule
   * ConnectionException.
   */
  protected PartnerConnection createPartnerConnection() throws ConnectionException {
    try {
      ConnectorConfig config = new ConnectorConfig();
      super.fillConnectionConfig(config);
      // The security token, if any, is appended to the password
      config.setUsername(basicAuthUserPassParams.getUsername());
      // StringUtils.defaultString turns a null token into "", so a password "pw" with no token is
      // sent as "pw" rather than "pwnull".
      config.setPassword(basicAuthUserPassParams.getPassword()
          + StringUtils.defaultString(basicAuthUserPassParams.getSecurityToken()));

      // The login URL serves as the auth endpoint. It is also the service endpoint unless the
      // advanced group gives a separate one.
      final String endpoint = basicAuthUserPassParams.getUrl();
      config.setAuthEndpoint(endpoint);
      config.setServiceEndpoint(Optional.ofNullable(connectionAdvancedParamsWithSession.getServiceEndpoint()).orElse(endpoint));

      // A session id is copied into the config only when one is configured; otherwise the config's
      // own value is kept.
      Optional.ofNullable(connectionAdvancedParamsWithSession.getSessionId()).ifPresent(config::setSessionId);
      logger.debug("Creating a Salesforce session using " + config.getUsername());
      return Connector.newConnection(config);
    } catch (ApiFault e) {
      throw new ConnectionException(e.getExceptionMessage(), e);
    } catch (com.sforce.ws.ConnectionException e) {
      throw new ConnectionException(e);
    } catch (RuntimeException e) {
      // Unchecked failures, such as a null parameter group, are wrapped and tagged with the
      // connectivity error type.
      throw new ConnectionException(e, ConnectivityErrorType.CONNECTIVITY_ERROR_TYPE);
    }
  }

  /**
   * Reads the session id from the connection's config. It returns null when the connection or its
   * config is null, instead of throwing.
   */
  protected String getSessionId(PartnerConnection partnerConnection) {
    return partnerConnection != null && partnerConnection.getConfig() != null ? partnerConnection.getConfig().getSessionId()
        : null;
  }

  protected String getUsername(PartnerConnection partnerConnection) {
    return basicAuthUserPassParams.getUsername();
  }

  protected Integer getConnectionTimeout() {
    return connectionAdvancedParamsWithSession.getConnectionTimeout();
  }

  protected Integer getReadTimeout() {
    return connectionAdvancedParamsWithSession.getReadTimeout();
  }

  /**
   * Takes the text after the last "/" of the service endpoint, or of the login URL if no service
   * endpoint is set. For example, ".../services/Soap/u/48.0" yields "48.0", which parses to 48.0.
   * An empty URL, or one that ends in "/", yields "" and throws NumberFormatException. A null
   * parameter group throws NullPointerException. Both cases return RECOMMENDED_API_VERSION and log
   * a warning.
   */
  @Override
  public Double getApiVersion() {
    try {
      String url = Optional.ofNullable(connectionAdvancedParamsWithSession.getServiceEndpoint())
          .orElse(Optional.ofNullable(basicAuthUserPassParams.getUrl())
              .orElse(""));
      return Double.parseDouble(url.substring(url.lastIndexOf("/") + 1));
    } catch (NullPointerException | NumberFormatException e) {
      logger.warn("Unable to compute API version. Falling into default version: {}", RECOMMENDED_API_VERSION, e);
      return RECOMMENDED_API_VERSION;
    }
  }

  @Override
  protected String getClientId() {
    return connectionAdvancedParamsWithSession.getClientId();
  }

  public void setBasicAuthUserPassParams(BasicAuthUserPassParams basicAuthUserPassParams) {
    this.basicAuthUserPassParams = basicAuthUserPassParams;
  }

  public void setConnectionAdvancedParamsWithSession(BasicAuthUserPassAdvancedParams connectionAdvancedParamsWithSession) {
    this.connectionAdvancedParamsWithSession = connectionAdvancedParamsWithSession;
  }

}
