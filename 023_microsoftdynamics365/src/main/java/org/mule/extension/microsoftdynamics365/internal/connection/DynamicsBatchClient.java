/*
 * Configures an OData client for batch requests with chunked transfer, JSON as the default batch
 * accept format, a shared executor and the given HTTP client factory.
 */
package org.mule.extension.microsoftdynamics365.internal.connection;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.olingo.client.api.Configuration;
import org.apache.olingo.client.api.http.HttpClientFactory;
import org.apache.olingo.commons.api.format.ContentType;

public class DynamicsBatchClient extends AbstractDynamicsClient {

  private static int THREAD_NUMBER_FOR_BATCH_CONFIG = 2;

  /**
   * Static, so every batch client in the JVM shares these two threads; nothing in this class shuts
   * the pool down.
   */
  private static ExecutorService executor = Executors.newFixedThreadPool(THREAD_NUMBER_FOR_BATCH_CONFIG);

  public DynamicsBatchClient(HttpClientFactory httpClientFactory, Map<String,String> additionalHeaders) {
    super(httpClientFactory, additionalHeaders);
  }

  @Override
  public void initClientConfiguration() {
    Configuration configuration = getConfiguration();

    configuration.setUseChuncked(true);
    configuration.setDefaultBatchAcceptFormat(ContentType.APPLICATION_JSON);
    // With continue-on-error off, a batch does not ask the service to keep going after a failed
    // request.
    configuration.setContinueOnError(false);
    // The static executor already exists when this runs from the superclass constructor, whereas
    // an instance field would still be null at that point.
    configuration.setExecutor(executor);
    configuration.setHttpClientFactory(httpClientFactory);
  }

}
