/*
 * Holds three authorization options, display, immediate and prompt, each marked with
 * @OAuthParameter for the OAuth authorization request rather than as an ordinary parameter. Each
 * has a getter and a setter, and equals and hashCode cover all three.
 */
package org.mule.extension.salesforce.api.param;

import java.util.Objects;

import org.mule.runtime.extension.api.annotation.connectivity.oauth.OAuthParameter;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.display.Example;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Salesforce OAuth authorization parameters bean
 *
 */
public class OAuth2Params {

  @OAuthParameter
  @Example("PAGE")
  private SalesforceOAuthDisplay display;

  @OAuthParameter
  @Summary("Used to avoid interacting with the user, in case o a previous login")
  @Example("FALSE")
  @Optional(defaultValue = "FALSE")
  private SalesforceOAuthImmediate immediate;

  @OAuthParameter
  @Summary("How the user is prompted for reauthentication and reapproval")
  @Example("LOGIN")
  @Optional(defaultValue = "LOGIN")
  private SalesforceOAuthPrompt prompt;

  public SalesforceOAuthDisplay getDisplay() {
    return display;
  }

  public void setDisplay(SalesforceOAuthDisplay value) {
    display = value;
  }

  public SalesforceOAuthImmediate getImmediate() {
    return immediate;
  }

  public void setImmediate(SalesforceOAuthImmediate value) {
    immediate = value;
  }

  public SalesforceOAuthPrompt getPrompt() {
    return prompt;
  }

  public void setPrompt(SalesforceOAuthPrompt value) {
    prompt = value;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    OAuth2Params that = (OAuth2Params) o;
    // Compares each field with ==, so equality means the held values are identical; two nulls
    // match, and hashCode uses the same three fields.
    return display == that.display && immediate == that.immediate && prompt == that.prompt;
  }

  @Override
  public int hashCode() {
    return Objects.hash(display, immediate, prompt);
  }
}
