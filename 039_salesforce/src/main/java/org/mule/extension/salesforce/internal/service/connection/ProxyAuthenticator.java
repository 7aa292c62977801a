package org.mule.extension.salesforce.internal.service.connection;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import org.mule.extension.salesforce.api.param.ProxySettingsParams;

/**
 * Encapsulates the proxy authentication credentials
 */
public class ProxyAuthenticator extends Authenticator {

  private final ProxySettingsParams proxyParams;

  public ProxyAuthenticator(ProxySettingsParams proxyParams) {
    this.proxyParams = proxyParams;
  }

  @Override
  protected PasswordAuthentication getPasswordAuthentication() {
    // Called by the JDK when a proxy or server asks for credentials; the proxy password must not
    // be null because it is turned into a char array.
    return new PasswordAuthentication(this.proxyParams.getProxyUsername(), this.proxyParams.getProxyPassword().toCharArray());
  }
}
