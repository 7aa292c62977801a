/*
 * Olingo OData client base that keeps a map of extra headers and merges it into the version
 * headers of every request, while leaving client setup to subclasses.
 */
package org.mule.extension.microsoftdynamics365.internal.connection.client;

import java.util.Map;

import org.apache.olingo.client.api.communication.header.ODataHeaders;
import org.apache.olingo.client.api.http.HttpClientFactory;
import org.apache.olingo.client.core.ODataClientImpl;

public abstract class AbstractDynamicsClient extends ODataClientImpl {

  private Map<String, String> additionalHeaders;

  HttpClientFactory httpClientFactory;

  AbstractDynamicsClient(HttpClientFactory httpClientFactory, Map<String, String> additionalHeaders) {
    this.httpClientFactory = httpClientFactory;
    this.additionalHeaders = additionalHeaders;
    // Called last so that subclass setup can read httpClientFactory; note that it runs before any
    // subclass field initializers.
    initClientConfiguration();
  }

  protected abstract void initClientConfiguration();

  @Override
  public ODataHeaders newVersionHeaders() {
    ODataHeaders odataHeaders = super.newVersionHeaders();
    // With a null map, only the standard version headers are sent.
    if (additionalHeaders != null) {
      for (Map.Entry<String, String> headerEntry : additionalHeaders.entrySet()) {
        odataHeaders.setHeader(headerEntry.getKey(), headerEntry.getValue());
      }
    }
    return odataHeaders;
  }
}
