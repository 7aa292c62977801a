/*
 * Wraps one Jetty HttpClient. start and stop delegate straight to it, and each
 * getCustomHttpTransport call builds a new transport around that same client.
 */
package org.mule.extension.salesforce.internal.service.streaming.transport;

import java.util.Map;

import org.eclipse.jetty.client.HttpClient;
import org.mule.extension.salesforce.internal.service.streaming.StreamingClient;

public class HttpClientAdapterImpl implements HttpClientAdapter {

  private final HttpClient httpClient;

  public HttpClientAdapterImpl(HttpClient httpClient) {
    this.httpClient = httpClient;
  }

  @Override
  public void start() throws Exception {
    httpClient.start();
  }

  @Override
  public void stop() throws Exception {
    httpClient.stop();
  }

  @Override
  public CustomHttpTransport getCustomHttpTransport(Map<String, Object> options, String userName, String bearerToken,
                                                    StreamingClient client) {
    // Every transport shares this client, so stop() affects all transports built here.
    return new CustomHttpTransport(options, httpClient, userName, bearerToken, client);
  }
}
