/*
 * Supplies Salesforce connections authenticated with a username and password, optionally followed
 * by a security token. Through createConnectionConfigBuilder it fills a ConnectorConfigBuilder,
 * which the superclass uses when connect is called. The service endpoint and the API version
 * resolve with the same precedence: service endpoint, then authorization URL, then
 * DEFAULT_LOGIN_URL. As a result, the version reported comes from the endpoint actually used.
 */
package org.mule.extension.salesforce.internal.connection.provider;

import com.sforce.soap.partner.PartnerConnection;

import org.apache.commons.lang.StringUtils;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.runtime.api.connection.CachedConnectionProvider;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Example;
import org.mule.runtime.extension.api.annotation.param.display.Password;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection Provider for user basic authentication
 */
@Alias("basic")
@DisplayName("Basic Authentication")
public class BasicConnectionProvider extends AbstractConnectionProvider implements CachedConnectionProvider<SalesforceConnection> {

  private static final Logger logger = LoggerFactory.getLogger(BasicConnectionProvider.class);
  public static final String DEFAULT_LOGIN_URL = "https://login.salesforce.com/services/Soap/u/48.0";

  /**
   * The user's identification data.
   */
  @Parameter
  @Placement(
      order = 1)
  private String username;

  /**
   * The user's password.
   */
  @Parameter
  @Placement(
      order = 2)
  @Password
  private String password;

  /**
   * User's security token
   */
  @Parameter
  @Placement(
      order = 3)
  @Summary("User's security token")
  @Optional
  private String securityToken;

  /**
   * Web service URL responsible for user authentication. Defaults to {@value DEFAULT_LOGIN_URL}.
   * The API version is taken from the last path segment of this URL when no service endpoint is set.
   */
  @Parameter
  @Placement(
      order = 4)
  @DisplayName("Authorization URL")
  @Summary("Web service URL responsible for user authentication. Defaults to the latest api version supported by the connector")
  @Example(DEFAULT_LOGIN_URL)
  @Optional
  private String url;

  /**
   * The id number for the session generated when the user was granted credentials
   */
  @Parameter
  @Placement(tab = "Advanced",
      order = 4)
  @Optional
  private String sessionId;

  /**
   * Specifies the service endpoint.
   */
  @Parameter
  @Placement(tab = "Advanced",
      order = 5)
  @Summary("Specifies the service endpoint")
  @Example("https://host:port/other1/other2")
  @Optional
  private String serviceEndpoint;


  @Override
  public SalesforceConnection connect() throws ConnectionException {
    return super.connect();
  }

  @Override
  protected ConnectorConfigBuilder createConnectionConfigBuilder() {
    ConnectorConfigBuilder connectorConfigBuilder = new ConnectorConfigBuilder();
    connectorConfigBuilder.withEndpoint(getServiceEndpoint());
    // Only a null url falls back to DEFAULT_LOGIN_URL; an empty string is passed through unchanged
    // as the auth endpoint.
    connectorConfigBuilder.withAuthEndpoint(java.util.Optional.ofNullable(url).orElse(DEFAULT_LOGIN_URL));
    connectorConfigBuilder.withUsername(username);
    // The security token is appended directly to the password, and defaultString turns a null
    // token into an empty string. So password "secret" with token "ABC" gives "secretABC", and
    // with no token it stays "secret" instead of becoming "secretnull".
    connectorConfigBuilder.withPassword(password + StringUtils.defaultString(securityToken));
    // The builder applies the session id to the config only when it is non-null.
    connectorConfigBuilder.withSessionId(getSessionId());
    return connectorConfigBuilder;
  }

  @Override
  protected String getServiceEndpoint() {
    // Only null counts as missing at each step, so an empty serviceEndpoint is returned as is
    // rather than falling back to url.
    return java.util.Optional.ofNullable(serviceEndpoint).orElse(java.util.Optional.ofNullable(url).orElse(DEFAULT_LOGIN_URL));
  }

  @Override
  public String getUsername(PartnerConnection partnerConnection) {
    return this.username;
  }

  @Override
  public Double getApiVersion() {
    try {
      String serviceEndpointOrUrl =
          java.util.Optional.ofNullable(serviceEndpoint).orElse(java.util.Optional.ofNullable(url).orElse(DEFAULT_LOGIN_URL));
      return Double.parseDouble(serviceEndpointOrUrl.substring(serviceEndpointOrUrl.lastIndexOf('/') + 1));
    } catch (NullPointerException | NumberFormatException e) {
      logger.warn("Unable to compute API version. Falling into default version: {}", "48.0", e);
      // The fallback is fixed at 48.0, the same as the version segment of DEFAULT_LOGIN_URL, and
      // it is used even when an explicit endpoint was configured.
      return Double.valueOf("48.0");
    }
  }

  @Override
  public String getSessionId() {
    return this.sessionId;
  }
}
