/*
 * Supplies the connection values ParamsBundle asks for from two holders: the basic user/password
 * parameters give the user name and URL, while the advanced parameters give the timeouts, client
 * id, service endpoint and session id. Callers fill both through the setters before reading
 * values; proxy and Apex settings come from the base class.
 */
package org.mule.extension.salesforce.api.param.bundle;

import org.mule.extension.salesforce.api.param.BasicAuthUserPassAdvancedParams;
import org.mule.extension.salesforce.api.param.BasicAuthUserPassParams;

public class BasicParamsBundle extends ParamsBundle {

  private BasicAuthUserPassParams connectionAuthParams;
  private BasicAuthUserPassAdvancedParams connectionAdvancedParamsWithSession;

  public BasicAuthUserPassAdvancedParams getConnectionAdvancedParamsWithSession() {
    return connectionAdvancedParamsWithSession;
  }

  public void setConnectionAdvancedParamsWithSession(BasicAuthUserPassAdvancedParams connectionAdvancedParamsWithSession) {
    this.connectionAdvancedParamsWithSession = connectionAdvancedParamsWithSession;
  }

  public BasicAuthUserPassParams getConnectionAuthParams() {
    return connectionAuthParams;
  }

  public void setConnectionAuthParams(BasicAuthUserPassParams connectionAuthParams) {
    this.connectionAuthParams = connectionAuthParams;
  }

  @Override
  public String getUserName() {
    // Reads through connectionAuthParams with no null check, so setConnectionAuthParams must have
    // run before this is called.
    return connectionAuthParams.getUsername();
  }

  @Override
  public Integer getConnectionTimeout() {
    // Both timeout getters read the advanced parameters unguarded, so
    // setConnectionAdvancedParamsWithSession must be called before either is used.
    return connectionAdvancedParamsWithSession.getConnectionTimeout();
  }

  @Override
  public Integer getReadTimeout() {
    return connectionAdvancedParamsWithSession.getReadTimeout();
  }

  @Override
  public String getUrl() {
    // Falls back to an empty string, not null, when no auth parameters or no URL are set.
    return connectionAuthParams != null && connectionAuthParams.getUrl() != null ? connectionAuthParams.getUrl() : "";
  }

  public String getServiceEndpoint() {
    // Unlike getUrl, a missing service endpoint yields null; getSessionId follows the same rule.
    return connectionAdvancedParamsWithSession != null && connectionAdvancedParamsWithSession.getServiceEndpoint() != null
        ? connectionAdvancedParamsWithSession.getServiceEndpoint()
        : null;
  }

  public String getSessionId() {
    return connectionAdvancedParamsWithSession != null && connectionAdvancedParamsWithSession.getSessionId() != null
        ? connectionAdvancedParamsWithSession.getSessionId()
        : null;
  }

  @Override
  public String getClientId() {
    return connectionAdvancedParamsWithSession != null ? connectionAdvancedParamsWithSession.getClientId() : null;
  }

}
