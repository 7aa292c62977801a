/*
 * Configures Salesforce access through the OAuth username-password flow. The runtime fills the
 * consumer key and secret, the username, the password, an optional security token and the token
 * endpoint from configuration. onPreAuthorization hands all six values to the parent's
 * oauthUserPassPreAuthorization, and getUsername returns the configured username. Building and
 * caching the connection is left to the inherited provider code.
 */
package org.mule.extension.salesforce.internal.connection.provider;

import static org.mule.extension.salesforce.internal.logger.ConnectorLogger.TraceKeywords.ENTERING;
import static org.mule.extension.salesforce.internal.logger.ConnectorLogger.TraceKeywords.EXITING;

import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import com.sforce.soap.partner.PartnerConnection;
import org.mule.extension.salesforce.internal.logger.ConnectorLogger;
import org.mule.extension.salesforce.internal.logger.ConnectorLoggerImpl;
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
import org.mule.sdk.api.annotation.semantics.connectivity.Url;
import org.mule.sdk.api.annotation.semantics.security.ClientId;
import org.mule.sdk.api.annotation.semantics.security.ClientSecret;
import org.mule.sdk.api.annotation.semantics.security.SecurityToken;
import org.mule.sdk.api.annotation.semantics.security.Username;

@Alias("oauth-user-pass")
@DisplayName("OAuth Username Password")
public class OAuthUsernamePasswordConnectionProvider extends AbstractOAuthConnectionProvider
    implements CachedConnectionProvider<SalesforceConnection> {

  private static final ConnectorLogger connectorLogger = ConnectorLoggerImpl.newInstance(OAuthUsernamePasswordConnectionProvider.class);

  @Parameter
  @Placement(order = 1)
  @ClientId
  private String consumerKey;

  @Parameter
  @Placement(order = 2)
  @ClientSecret
  private String consumerSecret;

  @Parameter
  @Placement(order = 3)
  @Username
  private String username;

  @Parameter
  @Placement(order = 4)
  @Password
  private String password;

  /**
   * Optional, so it stays null when not configured, and that null is passed unchanged into
   * pre-authorization.
   */
  @Parameter
  @Placement(order = 5)
  @Summary("User's security token")
  @Optional
  @SecurityToken
  private String securityToken;

  /**
   * Falls back to the standard Salesforce OAuth token URL when no other endpoint is configured.
   */
  @Parameter
  @Placement(order = 6)
  @Summary("URL pointing to the server responsible for providing the authentication token")
  @Example("https://host:port/other1/other2")
  @Optional(defaultValue = "https://login.salesforce.com/services/oauth2/token")
  @Url
  private String tokenEndpoint;

  @Override
  protected void onPreAuthorization() throws ConnectionException {
    connectorLogger.trace(ENTERING, "pre-authorization");
    // The parent method takes the key, secret and endpoint first, followed by the username, the
    // password and the security token; swapping arguments of the same String type would still
    // compile.
    super.oauthUserPassPreAuthorization(consumerKey, consumerSecret, tokenEndpoint, username, password, securityToken);
    connectorLogger.trace(EXITING, "pre-authorization");
  }

  /**
   * Returns the configured login name without calling Salesforce. The connection argument is not used.
   */
  @Override
  public String getUsername(PartnerConnection partnerConnection) {
    return username;
  }

}
