/*
 * Olingo client for ordinary, non-batch OData calls. It replaces the library's
 * create-update-delete, retrieve and async request factories with Dynamics-specific ones and sends
 * unchunked JSON bodies.
 */
package org.mule.extension.microsoftdynamics365.internal.connection.client;

import java.util.Map;

import org.apache.olingo.client.api.communication.request.AsyncRequestFactory;
import org.apache.olingo.client.api.communication.request.cud.CUDRequestFactory;
import org.apache.olingo.client.api.communication.request.retrieve.RetrieveRequestFactory;
import org.apache.olingo.client.api.http.HttpClientFactory;
import org.apache.olingo.commons.api.format.ContentType;
import org.mule.extension.microsoftdynamics365.internal.operation.odata.DynamicsAsyncRequestFactory;
import org.mule.extension.microsoftdynamics365.internal.operation.odata.DynamicsCUDRequestFactoryImpl;
import org.mule.extension.microsoftdynamics365.internal.operation.odata.DynamicsRetrieveRequestFactoryImpl;

public class DynamicsClient extends AbstractDynamicsClient {

  /**
   * Built once per client in field initializers, which run after the superclass constructor and
   * its initClientConfiguration call; each getter then returns the same instance every time.
   */
  private CUDRequestFactory cudRequestFactory = new DynamicsCUDRequestFactoryImpl(this);
  private RetrieveRequestFactory retrieveRequestFactory = new DynamicsRetrieveRequestFactoryImpl(this);
  private AsyncRequestFactory asyncRequestFactory = new DynamicsAsyncRequestFactory(this);

  public DynamicsClient(HttpClientFactory httpClientFactory, Map<String, String> additionalHeaders) {
    super(httpClientFactory, additionalHeaders);
  }

  @Override
  public void initClientConfiguration() {
    getConfiguration().setHttpClientFactory(httpClientFactory);
    // Chunked transfer is off here, unlike in the batch client, so each request body is sent whole
    // rather than in chunks.
    getConfiguration().setUseChuncked(false);
    // Same publication format as the batch client, with IEEE754Compatible=true so that large
    // numbers are sent as strings.
    getConfiguration()
        .setDefaultPubFormat(ContentType.create(ContentType.JSON_NO_METADATA, "IEEE754Compatible", "true"));
  }

  @Override
  public CUDRequestFactory getCUDRequestFactory() {
    return cudRequestFactory;
  }

  @Override
  public RetrieveRequestFactory getRetrieveRequestFactory() {
    return retrieveRequestFactory;
  }

  @Override
  public AsyncRequestFactory getAsyncRequestFactory() {
    return asyncRequestFactory;
  }


}
