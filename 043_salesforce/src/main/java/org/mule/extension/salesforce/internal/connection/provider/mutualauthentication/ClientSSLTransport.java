package org.mule.extension.salesforce.internal.connection.provider.mutualauthentication;

import javax.net.ssl.SSLContext;

import com.sforce.ws.ConnectorConfig;
import com.sforce.ws.transport.JdkHttpTransport;

/**
 * The JDK transport over a configuration that presents the client certificate; the SSL context is the one the
 * configuration holds.
 */
public class ClientSSLTransport extends JdkHttpTransport {

  public ClientSSLTransport(SSLContext sslContext, ConnectorConfig config) {
    super(config);
  }
}
