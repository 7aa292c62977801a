/*
 * Starts and stops an HTTP client, and builds CustomHttpTransport instances for given options,
 * credentials and streaming client.
 */
package org.mule.extension.salesforce.internal.service.streaming.transport;

import java.util.Map;

import org.mule.extension.salesforce.internal.service.streaming.StreamingClient;

public interface HttpClientAdapter {

  void start() throws Exception;

  void stop() throws Exception;

  CustomHttpTransport getCustomHttpTransport(Map<String, Object> options, String userName, final String bearerToken,
                                             StreamingClient client);
}
