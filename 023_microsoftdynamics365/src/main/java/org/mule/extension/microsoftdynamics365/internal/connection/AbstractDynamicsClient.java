/*
 * Extends the Olingo OData client so that every set of version headers it builds also carries
 * caller-supplied headers. Subclasses configure the client through initClientConfiguration, which
 * the constructor calls.
 */
package org.mule.extension.microsoftdynamics365.internal.connection;

import java.util.Map;

import org.apache.olingo.client.api.communication.header.ODataHeaders;
import org.apache.olingo.client.api.http.HttpClientFactory;
import org.apache.olingo.client.core.ODataClientImpl;

public abstract class AbstractDynamicsClient extends ODataClientImpl {

  protected Map<String,String> additionalHeaders;
  protected HttpClientFactory httpClientFactory;

  protected AbstractDynamicsClient(HttpClientFactory httpClientFactory, Map<String,String> additionalHeaders) {
    this.httpClientFactory = httpClientFactory;
    this.additionalHeaders = additionalHeaders;
    // Runs after both fields are set but before any subclass field initializer, so overrides may
    // use only these inherited fields and static members.
    initClientConfiguration();
  }

  protected abstract void initClientConfiguration();

  @Override
  public ODataHeaders newVersionHeaders() {
    ODataHeaders odataHeaders = super.newVersionHeaders();
    // With null headers, the default version headers come back unchanged.
    if(additionalHeaders != null) {
      for(Map.Entry<String,String> headerEntry : additionalHeaders.entrySet()) {
        odataHeaders.setHeader(headerEntry.getKey(), headerEntry.getValue());
      }
    }
    return odataHeaders;
  }
}
