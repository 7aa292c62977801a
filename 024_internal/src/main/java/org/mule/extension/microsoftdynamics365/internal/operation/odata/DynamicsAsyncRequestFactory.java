package org.mule.extension.microsoftdynamics365.internal.operation.odata;

import org.apache.olingo.client.api.ODataClient;
import org.apache.olingo.client.core.communication.request.AsyncRequestFactoryImpl;

/**
 * The asynchronous request wrappers of the connector's client.
 */
public class DynamicsAsyncRequestFactory extends AsyncRequestFactoryImpl {

  public DynamicsAsyncRequestFactory(ODataClient client) {
    super(client);
  }
}
