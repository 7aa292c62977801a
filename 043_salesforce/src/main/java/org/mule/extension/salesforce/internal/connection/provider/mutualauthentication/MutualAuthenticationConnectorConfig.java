/*
 * Makes every HTTPS connection that the Salesforce client opens through this configuration use the
 * socket factory of the SSL context given at construction. The client certificate held in that
 * context is then offered during the TLS handshake.
 */
package org.mule.extension.salesforce.internal.connection.provider.mutualauthentication;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import com.sforce.ws.ConnectorConfig;

/**
 * A connection configuration whose HTTPS connections present the client certificate of the given SSL context.
 */
public class MutualAuthenticationConnectorConfig extends ConnectorConfig {

  private final SSLContext sslContext;

  public MutualAuthenticationConnectorConfig(SSLContext sslContext) {
    this.sslContext = sslContext;
  }

  @Override
  public HttpURLConnection createConnection(URL url, HashMap<String, String> httpHeaders, boolean enableCompression)
      throws IOException {
    HttpURLConnection connection = super.createConnection(url, httpHeaders, enableCompression);
    // Plain HTTP connections take no socket factory and are returned exactly as the superclass
    // built them.
    if (connection instanceof HttpsURLConnection) {
      ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
    }
    return connection;
  }
}
