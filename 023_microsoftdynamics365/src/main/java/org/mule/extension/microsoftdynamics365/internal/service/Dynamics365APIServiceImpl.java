/*
 * Runs single-record create, delete, retrieve and update calls, plus paged raw retrieval, against
 * a Dynamics 365 OData Web API through the Olingo client that the connection exposes. Create,
 * delete, retrieve and update first turn the entity logical name into an entity set name with
 * OperationUtil, then build a URI from it and execute one request. The configuration and
 * connection are passed to the base class and read back through getConnection on every call.
 * Errors from a malformed id become InvalidEntityIDException, and errors from JSON reading become
 * JSONParsingException.
 */
package org.mule.extension.microsoftdynamics365.internal.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.olingo.client.api.communication.request.cud.ODataEntityCreateRequest;
import org.apache.olingo.client.api.communication.request.cud.ODataEntityUpdateRequest;
import org.apache.olingo.client.api.communication.request.cud.UpdateType;
import org.apache.olingo.client.api.communication.request.retrieve.ODataEntityRequest;
import org.apache.olingo.client.api.communication.request.retrieve.ODataRawRequest;
import org.apache.olingo.client.api.communication.response.ODataDeleteResponse;
import org.apache.olingo.client.api.communication.response.ODataEntityCreateResponse;
import org.apache.olingo.client.api.communication.response.ODataRetrieveResponse;
import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.domain.ClientObjectFactory;
import org.mule.connectors.commons.template.service.DefaultConnectorService;
import org.mule.extension.microsoftdynamics365.internal.config.Dynamics365Configuration;
import org.mule.extension.microsoftdynamics365.internal.connection.Dynamics365Connection;
import org.mule.extension.microsoftdynamics365.internal.error.exception.EntityCreationFailedException;
import org.mule.extension.microsoftdynamics365.internal.error.exception.InvalidEntityIDException;
import org.mule.extension.microsoftdynamics365.internal.error.exception.JSONParsingException;
import org.mule.extension.microsoftdynamics365.internal.operation.util.OperationUtil;

/**
 * A service implementation class which defines all the non-batch operations.
 *
 */
public class Dynamics365APIServiceImpl extends DefaultConnectorService<Dynamics365Configuration, Dynamics365Connection>
    implements Dynamics365APIService {

  public Dynamics365APIServiceImpl(Dynamics365Configuration config, Dynamics365Connection connection) {
    super(config, connection);
  }

  @Override
  public String createEntity(final String entityLogicalName, final Map<String, Object> entityAttributes) {

    final ClientObjectFactory objectFactory = getConnection().getSimpleClient().getObjectFactory();
    final String entitySetName = OperationUtil.getEntitySetNameByLogicalName(entityLogicalName, getConnection());
    final URI uri = getConnection().newURIBuilder().appendEntitySetSegment(entitySetName).build();
    // The entity is created with a null type name; its type comes from the entity set in the URI.
    final ClientEntity entity = objectFactory.newEntity(null);

    // An empty or null attribute map skips population, so the create request carries an entity
    // with no properties.
    if (MapUtils.isNotEmpty(entityAttributes)) {
      OperationUtil.populateEntity(objectFactory, entity.getProperties(), entityAttributes);
    }

    final ODataEntityCreateRequest<?> request = getConnection().getSimpleClient().getCUDRequestFactory().getEntityCreateRequest(uri, entity);
    final ODataEntityCreateResponse<?> response = request.execute();
    // The new record's id is read from the create response headers rather than from a response
    // body.
    final String entityIdHeaderResponseValue = OperationUtil.getEntityIdHeaderValue(response);

    // A blank header value means no id can be returned, so the target URI is reported in the
    // exception instead.
    if (StringUtils.isBlank(entityIdHeaderResponseValue)) {
      throw new EntityCreationFailedException(uri);
    }
    return OperationUtil.parseEntityIdFromURI(entityIdHeaderResponseValue);
  }

  @Override
  public String deleteEntity(final String entityLogicalName, final String entityId) {
    try {
      final String entitySetName = OperationUtil.getEntitySetNameByLogicalName(entityLogicalName, getConnection());
      // UUID.fromString rejects a malformed id with IllegalArgumentException before any request is
      // sent.
      final ODataDeleteResponse response = getConnection().getSimpleClient().getCUDRequestFactory()
          .getDeleteRequest(
              getConnection().newURIBuilder().appendEntitySetSegment(entitySetName)
                  .appendKeySegment(UUID.fromString(entityId)).build()
          )
          .execute();
      // Only the HTTP status code is returned, for example "204" for a delete with no content.
      return String.valueOf(response.getStatusCode());
    } catch (IllegalArgumentException e) {
      throw new InvalidEntityIDException(e);
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public Map<String, Object> retrieve(final String entityLogicalName, final String entityId) {

    try {
      final String entitySetName = OperationUtil.getEntitySetNameByLogicalName(entityLogicalName, getConnection());
      final URI uri = getConnection().newURIBuilder().appendEntitySetSegment(entitySetName).appendKeySegment(UUID.fromString(entityId)).build();
      final ODataEntityRequest<ClientEntity> request = getConnection().getSimpleClient().getRetrieveRequestFactory().getEntityRequest(uri);
      final ODataRetrieveResponse<ClientEntity> response = request.execute();
      // The raw JSON body is read into a HashMap, so nested objects become maps and arrays become
      // lists; a null response yields an empty map.
      return response != null ? new ObjectMapper().readValue(response.getRawResponse(), HashMap.class) : Collections.emptyMap();
    } catch (IllegalArgumentException e) {
      throw new InvalidEntityIDException(e);
    } catch (IOException e) {
      throw new JSONParsingException(e);
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public void updateEntity(final String entityLogicalName, final Map<String, Object> entityForUpdate) {
    try {
      // The id is taken from the same map that supplies the update attributes.
      final String entityId = OperationUtil.extractEntityId(entityForUpdate);
      Map<String, Object> entityAttributes = OperationUtil.validateAttributes(entityForUpdate, Map.class);

      final String entitySetName = OperationUtil.getEntitySetNameByLogicalName(entityLogicalName, getConnection());
      // Unlike the other methods, this URI is built from the simple client with the connection's
      // API endpoint as its base.
      final URI uri = getConnection().getSimpleClient().newURIBuilder(getConnection().getApiEndpoint())
          .appendEntitySetSegment(entitySetName)
          .appendKeySegment(UUID.fromString(entityId))
          .build();
      ClientObjectFactory objectFactory = getConnection().getSimpleClient().getObjectFactory();
      final ClientEntity entity = objectFactory.newEntity(null);
      // When no attributes remain, the PATCH still runs with an empty entity.
      if (MapUtils.isNotEmpty(entityAttributes)) {
        OperationUtil.populateEntity(objectFactory, entity.getProperties(), entityAttributes);
      }
      // A PATCH request sends only the properties that were populated, which OData treats as a
      // partial update.
      final ODataEntityUpdateRequest<?> request = getConnection().getSimpleClient().getCUDRequestFactory().getEntityUpdateRequest(uri, UpdateType.PATCH, entity);
      // The response is not inspected, so a successful return gives no status to the caller.
      request.execute();
    } catch (IllegalArgumentException e) {
      throw new InvalidEntityIDException(e);
    }
  }


  @SuppressWarnings("unchecked")
  @Override
  public Map<String, Object> retrieveWithPagination(URI uri, int pageSize) {
    try {
      final ODataRawRequest request = getConnection().getSimpleClient().getRetrieveRequestFactory().getRawRequest(uri);
      // A page size of zero or less sends no header and leaves the page size to the server; 50
      // sends "Prefer: odata.maxpagesize=50".
      if (pageSize > 0) {
        request.addCustomHeader("Prefer", "odata.maxpagesize=" + pageSize);
      }
      // The whole page is parsed into one map, holding the records and any next-page link the
      // server returned.
      return new ObjectMapper().readValue(request.execute().getRawResponse(), HashMap.class);
    } catch (IOException e) {
      throw new JSONParsingException(e);
    }
  }
}
