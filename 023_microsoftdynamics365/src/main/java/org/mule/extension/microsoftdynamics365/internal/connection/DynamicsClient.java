/*
 * Configures a plain OData client that sends bodies without chunked transfer and builds its HTTP
 * clients through the given factory.
 */
package org.mule.extension.microsoftdynamics365.internal.connection;

import java.util.Map;

import org.apache.olingo.client.api.http.HttpClientFactory;

public class DynamicsClient extends AbstractDynamicsClient {

  public DynamicsClient(HttpClientFactory httpClientFactory, Map<String,String> additionalHeaders) {
    super(httpClientFactory, additionalHeaders);
  }

  @Override
  public void initClientConfiguration() {
    getConfiguration().setHttpClientFactory(httpClientFactory);
    getConfiguration().setUseChuncked(false);
  }

}
