/*
 * Holds the settings of the username and password grant, which the runtime fills in from the
 * parameter annotations and which are read back through plain getters; the placement order sets
 * their order in the form.
 */
package org.mule.extension.microsoftdynamics365.internal.params;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Password;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * What the username/password grant sends to the token endpoint; the resource is also the service's address.
 */
public class OAuthUserPassParams {

  /**
   * Each field stays null until the runtime injects it; the getters do no defaulting or checking.
   */
  @Parameter
  @Placement(order = 1)
  private String username;

  @Parameter
  @Password
  @Placement(order = 2)
  private String password;

  @Parameter
  @Placement(order = 3)
  @Summary("The address of the Dynamics 365 instance, e.g. https://example.crm.dynamics.com")
  private String resource;

  @Parameter
  @Placement(order = 4)
  private String clientId;

  /**
   * The only optional setting here, so getClientSecret can return null when none is configured.
   */
  @Parameter
  @Optional
  @Password
  @Placement(order = 5)
  private String clientSecret;

  /**
   * Required, with no default value, unlike the client secret.
   */
  @Parameter
  @Placement(order = 6)
  private String tokenRequestEndpoint;

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  public String getResource() {
    return resource;
  }

  public String getClientId() {
    return clientId;
  }

  public String getClientSecret() {
    return clientSecret;
  }

  public String getTokenRequestEndpoint() {
    return tokenRequestEndpoint;
  }
}
