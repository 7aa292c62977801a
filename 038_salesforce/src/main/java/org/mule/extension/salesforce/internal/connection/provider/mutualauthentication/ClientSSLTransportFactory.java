/*
 * Hands the SOAP client one new ClientSSLTransport per createTransport call, each built from the
 * stored SSLContext and connector config.
 */
package org.mule.extension.salesforce.internal.connection.provider.mutualauthentication;

import com.sforce.ws.ConnectorConfig;
import com.sforce.ws.transport.Transport;
import com.sforce.ws.transport.TransportFactory;

import javax.net.ssl.SSLContext;

public class ClientSSLTransportFactory implements TransportFactory {

  private SSLContext sslContext;
  private ConnectorConfig config;

  public ClientSSLTransportFactory(SSLContext ssl) {
    super();
    this.sslContext = ssl;
  }

  public ClientSSLTransportFactory(SSLContext ssl, ConnectorConfig config) {
    this(ssl);
    this.config = config;
  }

  @Override
  public Transport createTransport() {
    // With the one-argument constructor, config was never set and is passed on as null.
    return new ClientSSLTransport(this.sslContext, this.config);
  }
}
