/*
 * Olingo client used for OData batch calls. It configures chunked JSON batch requests that do not
 * ask the service to continue past errors, and these run on a thread pool shared by every
 * instance. It also swaps in a request factory whose batch requests check responses through
 * ODataCheckResponse instead of the library's default check. The nested factory builds each
 * request against the service root's batch segment, and the nested request class only overrides
 * response checking.
 */
package org.mule.extension.microsoftdynamics365.internal.connection.client;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.olingo.client.api.Configuration;
import org.apache.olingo.client.api.ODataClient;
import org.apache.olingo.client.api.communication.request.batch.BatchRequestFactory;
import org.apache.olingo.client.api.communication.request.batch.ODataBatchRequest;
import org.apache.olingo.client.api.http.HttpClientFactory;
import org.apache.olingo.client.core.communication.request.batch.BatchRequestFactoryImpl;
import org.apache.olingo.client.core.communication.request.batch.ODataBatchRequestImpl;
import org.apache.olingo.commons.api.format.ContentType;
import org.mule.extension.microsoftdynamics365.internal.utils.ODataCheckResponse;

public class DynamicsBatchClient extends AbstractDynamicsClient {

  private static int THREAD_NUMBER_FOR_BATCH_CONFIG = 2;

  /**
   * Static, so all batch clients share these two threads for as long as the class is loaded.
   */
  private static ExecutorService executor = Executors.newFixedThreadPool(THREAD_NUMBER_FOR_BATCH_CONFIG);

  public DynamicsBatchClient(HttpClientFactory httpClientFactory, Map<String, String> additionalHeaders) {
    super(httpClientFactory, additionalHeaders);
  }

  @Override
  public void initClientConfiguration() {
    Configuration configuration = getConfiguration();
    configuration.setUseChuncked(true);
    configuration.setDefaultBatchAcceptFormat(ContentType.APPLICATION_JSON);
    // With false, the service is not asked to keep processing the batch past a failed request.
    configuration.setContinueOnError(false);
    configuration.setExecutor(executor);
    configuration.setHttpClientFactory(httpClientFactory);
    // IEEE754Compatible=true has large integers and decimals serialized as strings, so their
    // precision survives JSON number handling.
    configuration
        .setDefaultPubFormat(ContentType.create(ContentType.JSON_NO_METADATA, "IEEE754Compatible", "true"));
  }

  @Override
  public BatchRequestFactory getBatchRequestFactory() {
    // A new factory is built on each call.
    return new Dynamics365BatchRequestFactory(this);
  }

  public class Dynamics365BatchRequestFactory extends BatchRequestFactoryImpl {

    private Dynamics365BatchRequestFactory(ODataClient client) {
      super(client);
    }

    @Override
    public ODataBatchRequest getBatchRequest(final String serviceRoot) {
      // For a service root R, the request URI becomes R followed by the $batch segment.
      return new Dynamics365BatchRequest(client, client.newURIBuilder(serviceRoot).appendBatchSegment()
          .build());
    }

    public class Dynamics365BatchRequest extends ODataBatchRequestImpl {

      private Dynamics365BatchRequest(ODataClient odataClient, URI uri) {
        super(odataClient, uri);
      }

      @Override
      protected void checkResponse(final ODataClient odataClient,
                                   final HttpResponse response,
                                   final String accept) {
        ODataCheckResponse.SINGLETON.checkResponse(odataClient, response, accept);
      }
    }
  }

}
