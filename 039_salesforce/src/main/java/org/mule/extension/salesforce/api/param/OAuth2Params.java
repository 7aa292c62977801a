package org.mule.extension.salesforce.api.param;

import org.mule.runtime.extension.api.annotation.connectivity.oauth.OAuthParameter;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * display has no default, so it must be configured. immediate and prompt default to FALSE and
 * LOGIN.
 */
public class OAuth2Params {

  /**
   * Defines how the authorization server displays the authentication and consent screens to the user.
   */
  @OAuthParameter
  @Parameter
  private SalesforceOAuthDisplay display;

  /**
   * Used to determine whether close the browser window(as if a user has hit deny) or not.
   */
  @OAuthParameter
  @Parameter
  @Optional(defaultValue = "FALSE")
  private SalesforceOAuthImmediate immediate;

  /**
   * The defaults "LOGIN" here and "FALSE" above are matched to enum constant names. Renaming those
   * constants breaks the defaults.
   */
  @OAuthParameter
  @Parameter
  @Optional(defaultValue = "LOGIN")
  private SalesforceOAuthPrompt prompt;

  public SalesforceOAuthDisplay getDisplay() {
    return display;
  }

  public void setDisplay(SalesforceOAuthDisplay display) {
    this.display = display;
  }

  public SalesforceOAuthImmediate getImmediate() {
    return immediate;
  }

  public void setImmediate(SalesforceOAuthImmediate immediate) {
    this.immediate = immediate;
  }

  public SalesforceOAuthPrompt getPrompt() {
    return prompt;
  }

  public void setPrompt(SalesforceOAuthPrompt prompt) {
    this.prompt = prompt;
  }
}
