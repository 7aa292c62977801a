/*
 * Builds the client's retrieve requests exactly as the inherited OData factory does; only the
 * constructor is defined here.
 */
package org.mule.extension.microsoftdynamics365.internal.operation.odata;

import org.apache.olingo.client.api.ODataClient;
import org.apache.olingo.client.core.communication.request.retrieve.RetrieveRequestFactoryImpl;

/**
 * The retrieve requests of the connector's client.
 */
public class DynamicsRetrieveRequestFactoryImpl extends RetrieveRequestFactoryImpl {

  public DynamicsRetrieveRequestFactoryImpl(ODataClient client) {
    super(client);
  }
}
