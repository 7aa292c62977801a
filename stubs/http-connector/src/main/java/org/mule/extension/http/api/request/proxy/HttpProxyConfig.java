package org.mule.extension.http.api.request.proxy;

import org.mule.runtime.http.api.client.proxy.AuthHeaderFactory;

/** Stand-in for the HTTP connector's proxy settings of a requester, which extensions may subtype. */
public interface HttpProxyConfig {

  String getHost();

  int getPort();

  String getUsername();

  String getPassword();

  /** Hosts reached without the proxy, as a comma-separated list. */
  String getNonProxyHosts();

  /** Answers the proxy's authentication challenges; null when the proxy needs no authentication header. */
  AuthHeaderFactory getAuthHeaderFactory();
}
