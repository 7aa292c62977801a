/*
 * Supplies proxy credentials to the JVM authentication callback, answering only proxy requests and
 * returning null to every other requestor so those get no credentials.
 */
package org.mule.extension.salesforce.internal.service.connection;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import org.mule.extension.salesforce.api.param.ProxyConfiguration;

/**
 * Encapsulates the proxy authentication credentials
 */
public class ProxyAuthenticator extends Authenticator {

  private final ProxyConfiguration proxyParams;

  public ProxyAuthenticator(ProxyConfiguration proxyParams) {
    this.proxyParams = proxyParams;
  }

  @Override
  protected PasswordAuthentication getPasswordAuthentication() {
    if (getRequestorType() != Authenticator.RequestorType.PROXY) {
      return null;
    }
    // getPassword() must be non-null here, or toCharArray throws NullPointerException.
    return new PasswordAuthentication(this.proxyParams.getUsername(), this.proxyParams.getPassword().toCharArray());
  }
}
