/*
 * Supplies the OData client with create and update requests built from this package's own request
 * classes, so each answer is read through the response type that class declares. Every other
 * create, update or delete request comes from the inherited factory unchanged.
 */
package org.mule.extension.microsoftdynamics365.internal.operation.odata;

import java.net.URI;

import org.apache.olingo.client.api.ODataClient;
import org.apache.olingo.client.api.communication.request.cud.ODataEntityCreateRequest;
import org.apache.olingo.client.api.communication.request.cud.ODataEntityUpdateRequest;
import org.apache.olingo.client.api.communication.request.cud.UpdateType;
import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.core.communication.request.cud.CUDRequestFactoryImpl;

/**
 * Create and update requests of the connector's own kind; the other requests as the OData client makes them.
 */
public class DynamicsCUDRequestFactoryImpl extends CUDRequestFactoryImpl {

  public DynamicsCUDRequestFactoryImpl(ODataClient client) {
    super(client);
  }

  @Override
  public <E extends ClientEntity> ODataEntityCreateRequest<E> getEntityCreateRequest(URI targetURI, E entity) {
    return new DynamicsODataEntityCreateRequest<>(client, targetURI, entity);
  }

  @Override
  public <E extends ClientEntity> ODataEntityUpdateRequest<E> getEntityUpdateRequest(URI targetURI, UpdateType type,
                                                                                     E changes) {
    // The update type supplies the HTTP method (PATCH or PUT), so one request class serves both
    // kinds of update.
    return new DynamicsODataEntityUpdateRequest<>(client, type.getMethod(), targetURI, changes);
  }
}
