/*
 * Implements the Dynamics 365 service operations against an OData Web API endpoint that comes from
 * the connection's authentication context. Single-entity calls use the connection's simple OData
 * client, while bulk create, update, delete and disassociate use its batch client. Each operation
 * first resolves the entity set name from the logical name and builds a URI from the endpoint. It
 * then either runs one request through executeRequest, or gathers requests into changesets of one
 * batch that the batch manager's getResponse sends, with OperationUtil turning the batch response
 * into a bulk result. The invoke method skips OData and sends a plain HTTP request with the access
 * token, and doAction builds on it.
 */
package org.mule.extension.microsoftdynamics365.internal.service.impl;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minidev.json.JSONObject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.apache.olingo.client.api.ODataClient;
import org.apache.olingo.client.api.communication.request.ODataBasicRequest;
import org.apache.olingo.client.api.communication.request.ODataBatchableRequest;
import org.apache.olingo.client.api.communication.request.batch.BatchManager;
import org.apache.olingo.client.api.communication.request.batch.ODataBatchRequest;
import org.apache.olingo.client.api.communication.request.batch.ODataBatchResponseItem;
import org.apache.olingo.client.api.communication.request.batch.ODataChangeset;
import org.apache.olingo.client.api.communication.request.cud.ODataDeleteRequest;
import org.apache.olingo.client.api.communication.request.cud.ODataEntityCreateRequest;
import org.apache.olingo.client.api.communication.request.cud.ODataEntityUpdateRequest;
import org.apache.olingo.client.api.communication.request.cud.UpdateType;
import org.apache.olingo.client.api.communication.request.retrieve.ODataEntityRequest;
import org.apache.olingo.client.api.communication.request.retrieve.ODataRawRequest;
import org.apache.olingo.client.api.communication.response.ODataBatchResponse;
import org.apache.olingo.client.api.communication.response.ODataDeleteResponse;
import org.apache.olingo.client.api.communication.response.ODataEntityCreateResponse;
import org.apache.olingo.client.api.communication.response.ODataRawResponse;
import org.apache.olingo.client.api.communication.response.ODataResponse;
import org.apache.olingo.client.api.communication.response.ODataRetrieveResponse;
import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.domain.ClientObjectFactory;
import org.mule.extension.microsoftdynamics365.api.utils.rest.InvokeHttpMethod;
import org.mule.extension.microsoftdynamics365.internal.connection.Dynamics365Connection;
import org.mule.extension.microsoftdynamics365.internal.operation.util.OperationUtil;
import org.mule.extension.microsoftdynamics365.internal.service.Dynamics365APIService;
import org.mule.extension.microsoftdynamics365.internal.service.dto.DynamicsBulkResult;
import org.mule.extension.microsoftdynamics365.internal.service.exception.DynamicsException;
import org.mule.extension.microsoftdynamics365.internal.service.exception.UnauthorizedAccessException;
import org.mule.extension.microsoftdynamics365.internal.utils.DynamicsUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the service methods
 */
public class Dynamics365APIServiceImpl implements Dynamics365APIService {

	private static final Logger logger = LoggerFactory.getLogger(Dynamics365APIServiceImpl.class);
	/**
	 * Source of both OData clients, the API endpoint and the access token; every operation reads
	 * them from here on each call rather than storing them.
	 */
	private Dynamics365Connection connection;

	/**
	 * @param connection Dynamics365 connection
	 */
	public Dynamics365APIServiceImpl(Dynamics365Connection connection) {
		this.connection = connection;
	}

	/* (non-Javadoc)
	 * @see org.mule.extension.microsoftdynamics365.internal.service.Dynamics365APIService#createEntity(java.lang.String, java.util.Map)
	 */
	@Override
	public String createEntity(String logicalName, Map<String, Object> attributes)
			throws UnauthorizedAccessException, DynamicsException {
		ClientObjectFactory objectFactory = connection.getSimpleClient().getObjectFactory();
		// The logical name is mapped to the entity set name used in the URI; the lookup always
		// goes through the simple client and the API endpoint, even for batch operations.
		String entitySetName = OperationUtil.getEntitySetNameByLogicalName(logicalName,
				connection.getAuthenticationContext().getApiEndpoint(), connection.getSimpleClient());
		URI uri = connection.getSimpleClient()
				.newURIBuilder(connection.getAuthenticationContext().getApiEndpoint())
				.appendEntitySetSegment(entitySetName).build();
		// The entity is created with no type name, so its content is only the properties copied
		// from the attribute map.
		ClientEntity entity = objectFactory.newEntity(null);
		// With null or empty attributes the entity is still sent, just with no properties.
		if (MapUtils.isNotEmpty(attributes)) {
			OperationUtil.populateEntity(objectFactory, entity.getProperties(), attributes);
		}
		ODataEntityCreateRequest<?> request = connection.getSimpleClient().getCUDRequestFactory()
				.getEntityCreateRequest(uri, entity);
		ODataEntityCreateResponse<?> response = (ODataEntityCreateResponse<?>) executeRequest(request);
		// The new record's id is not read from a response body; it is taken from a response header
		// value and parsed by OperationUtil, and a blank header value is treated as a failed
		// create.
		String entityIdHeaderResponseValue = OperationUtil.getEntityIdHeaderValue(response);
		if (StringUtils.isNotBlank(entityIdHeaderResponseValue)) {
			return OperationUtil.parseEntityIdFromURI(entityIdHeaderResponseValue);
		} else {
			throw new DynamicsException("Failed to create entity. No valid response from " + uri.toString());
		}
	}

	/* (non-Javadoc)
	 * @see org.mule.extension.microsoftdynamics365.internal.service.Dynamics365APIService#deleteEntity(java.lang.String, java.lang.String)
	 */
	@Override
	public String deleteEntity(String logicalName, String id)
			throws UnauthorizedAccessException, DynamicsException {
		String entitySetName = OperationUtil.getEntitySetNameByLogicalName(logicalName,
				connection.getAuthenticationContext().getApiEndpoint(), connection.getSimpleClient());
		URI uri = connection.getSimpleClient()
				.newURIBuilder(connection.getAuthenticationContext().getApiEndpoint())
				.appendEntitySetSegment(entitySetName).appendKeySegment(OperationUtil.getUUID(id)).build();
		ODataDeleteRequest request = connection.getSimpleClient().getCUDRequestFactory().getDeleteRequest(uri);
		ODataDeleteResponse response = (ODataDeleteResponse) executeRequest(request);
		// Returns the HTTP status code as text, for example "204" for a successful delete that
		// returns no content.
		return String.valueOf(response.getStatusCode());
	}

	/* (non-Javadoc)
	 * @see org.mule.extension.microsoftdynamics365.internal.service.Dynamics365APIService#retrieve(java.lang.String, java.lang.String)
	 */
	@Override
	public Map<String, Object> retrieve(String logicalName, String id) throws UnauthorizedAccessException, DynamicsException {
		String entitySetName = OperationUtil.getEntitySetNameByLogicalName(logicalName,
				connection.getAuthenticationContext().getApiEndpoint(), connection.getSimpleClient());
		URI uri = connection.getSimpleClient()
				.newURIBuilder(connection.getAuthenticationContext().getApiEndpoint())
				.appendEntitySetSegment(entitySetName).appendKeySegment(OperationUtil.getUUID(id)).build();
		ODataEntityRequest<ClientEntity> request = connection.getSimpleClient().getRetrieveRequestFactory()
				.getEntityRequest(uri);
		ODataRetrieveResponse<ClientEntity> response = (ODataRetrieveResponse<ClientEntity>) executeRequest(request);
		// A null response, which executeRequest returns when handleException does not throw, gives
		// an empty map; otherwise the raw body is read as a string and mapped into an untyped
		// HashMap.
		return response != null
				? DynamicsUtils.getMappedObject(
						DynamicsUtils.getStringFromInputStream(response.getRawResponse()), HashMap.class)
				: Collections.emptyMap();
	}

	/* (non-Javadoc)
	 * @see org.mule.extension.microsoftdynamics365.internal.service.Dynamics365APIService#createMultipleEntities(java.lang.String, java.util.List, boolean)
	 */
	@Override
	public DynamicsBulkResult<Map<String, Object>> createMultipleEntities(String logicalName,
			List<Map<String, Object>> attributesList, boolean useSingleTransaction)
			throws UnauthorizedAccessException, DynamicsException {
		String entitySetName = OperationUtil.getEntitySetNameByLogicalName(logicalName,
				connection.getAuthenticationContext().getApiEndpoint(), connection.getSimpleClient());
		// This URI is built with the batch client because the create requests are added to a batch
		// rather than sent one by one.
		URI uri = connection.getBatchClient()
				.newURIBuilder(connection.getAuthenticationContext().getApiEndpoint())
				.appendEntitySetSegment(entitySetName).build();
		// The batch itself is posted to the API endpoint; the entity set URI above addresses each
		// request inside it.
		ODataBatchRequest request = connection.getBatchClient().getBatchRequestFactory()
				.getBatchRequest(connection.getAuthenticationContext().getApiEndpoint());
		// The batch manager holds the streamed body; changesets added to it become parts of the
		// batch, and getResponse in executeBatchRequest sends it.
		BatchManager payloadManager = (BatchManager) request.payloadManager();
		// In single-transaction mode every create goes in one changeset, which the OData service
		// applies as one unit, so one failed create means none is kept.
		if (useSingleTransaction) {
			ODataChangeset changeset = payloadManager.addChangeset();
			for (Map<String, Object> entityAttributes : attributesList) {
				changeset.addRequest(OperationUtil.createEntityForBatchRequest(connection.getBatchClient(),
						uri, entityAttributes));
			}
			ODataBatchResponse batchResponse = executeBatchRequest(request, payloadManager);
			return OperationUtil.getBulkOperationResultForTransaction(attributesList, batchResponse);
		}
		// Otherwise each create gets its own changeset and succeeds or fails on its own; three
		// attribute maps give three changesets, and the input list goes to getBulkOperationResult
		// with the response so results can be reported per entity.
		for (Map<String, Object> entityAttributes : attributesList) {
			ODataChangeset changeset = payloadManager.addChangeset();
			changeset.addRequest(OperationUtil.createEntityForBatchRequest(connection.getBatchClient(),
					uri, entityAttributes));
		}
		ODataBatchResponse batchResponse = executeBatchRequest(request, payloadManager);
		return OperationUtil.getBulkOperationResult(attributesList, batchResponse);
	}

	/* (non-Javadoc)
	 * @see org.mule.extension.microsoftdynamics365.internal.service.Dynamics365APIService#updateMultipleEntities(java.lang.String, java.util.List, boolean)
	 */
	@Override
	public DynamicsBulkResult<Map<String, Object>> updateMultipleEntities(String logicalName,
			List<Map<String, Object>> attributesList, boolean useSingleTransaction)
			throws UnauthorizedAccessException, DynamicsException {
		String entitySetName = OperationUtil.getEntitySetNameByLogicalName(logicalName,
				connection.getAuthenticationContext().getApiEndpoint(), connection.getSimpleClient());
		// Only the entity set name, the batch request and its manager are prepared here; the URIs
		// are built per entity in getBatchRequestForUpdate because each map carries its own id.
		ODataBatchRequest request = connection.getBatchClient().getBatchRequestFactory()
				.getBatchRequest(connection.getAuthenticationContext().getApiEndpoint());
		BatchManager payloadManager = (BatchManager) request.payloadManager();
		if (useSingleTransaction) {
			return processSingleTransactionForUpdate(payloadManager, attributesList, entitySetName);
		}
		return processMultipleUpdateEntitiesRequest(payloadManager, attributesList, entitySetName);
	}

	/* (non-Javadoc)
	 * @see org.mule.extension.microsoftdynamics365.internal.service.Dynamics365APIService#updateEntity(java.lang.String, java.util.Map)
	 */
	@Override
	public void updateEntity(String logicalName, Map<String, Object> entityForUpdate)
			throws DynamicsException, UnauthorizedAccessException {
		// The id is taken from the map and the remaining attributes are validated as a Map before
		// any URI is built.
		String entityId = OperationUtil.extractEntityId(entityForUpdate);
		Map<String, Object> entityAttributes = OperationUtil.validateAttributes(entityForUpdate, Map.class);
		String entitySetName = OperationUtil.getEntitySetNameByLogicalName(logicalName,
				connection.getAuthenticationContext().getApiEndpoint(), connection.getSimpleClient());
		URI uri = connection.getSimpleClient()
				.newURIBuilder(connection.getAuthenticationContext().getApiEndpoint())
				.appendEntitySetSegment(entitySetName).appendKeySegment(OperationUtil.getUUID(entityId)).build();
		ClientObjectFactory objectFactory = connection.getSimpleClient().getObjectFactory();
		ClientEntity entity = objectFactory.newEntity(null);
		if (MapUtils.isNotEmpty(entityAttributes)) {
			OperationUtil.populateEntity(objectFactory, entity.getProperties(), entityAttributes);
		}
		ODataEntityUpdateRequest<?> request = connection.getSimpleClient().getCUDRequestFactory()
				.getEntityUpdateRequest(uri, UpdateType.PATCH, entity);
		// The response is discarded; failures surface only through handleException.
		executeRequest(request);
	}

	/* (non-Javadoc)
	 * @see org.mule.extension.microsoftdynamics365.internal.service.Dynamics365APIService#deleteMultipleEntities(java.lang.String, java.util.List, boolean)
	 */
	@Override
	public DynamicsBulkResult<String> deleteMultipleEntities(String logicalName, List<String> ids,
			boolean useSingleTransaction) throws DynamicsException, UnauthorizedAccessException {
		// Holds the ids that are left out of the batch; it starts empty so a result can be built
		// when nothing is rejected.
		List<String> rejectedRequests = new LinkedList<>();
		String entitySetName = OperationUtil.getEntitySetNameByLogicalName(logicalName,
				connection.getAuthenticationContext().getApiEndpoint(), connection.getSimpleClient());
		ODataBatchRequest request = connection.getBatchClient().getBatchRequestFactory()
				.getBatchRequest(connection.getAuthenticationContext().getApiEndpoint());
		BatchManager payloadManager = (BatchManager) request.payloadManager();
		ODataBatchResponse batchResponse = null;
		// In single-transaction mode the ids are validated first; if any is rejected, no batch is
		// sent, batchResponse stays null and the result is built from the ids and the rejections
		// alone.
		if (useSingleTransaction) {
			rejectedRequests = OperationUtil.validateDeleteListForSingleTransaction(ids);
			if (CollectionUtils.isEmpty(rejectedRequests)) {
				ODataChangeset changeset = payloadManager.addChangeset();
				for (String entityId : ids) {
					changeset.addRequest(OperationUtil.deleteEntityForBatchRequest(connection.getBatchClient(),
							connection.getAuthenticationContext().getApiEndpoint(), entitySetName, entityId));
				}
				batchResponse = executeBatchRequest(request, payloadManager);
			} else {
				// Closes the batch body that payloadManager opened, even though nothing is sent
				// and no response is read.
				payloadManager.finalizeBody();
			}
			return OperationUtil.getDeleteMultipleOperationResultForSingleTransaction(ids, rejectedRequests, batchResponse);
		}
		// In the other mode, a failure while building one delete only rejects that id, and the
		// rest still go out in their own changesets; for ids a, b, c with b failing, the batch
		// holds two changesets and rejectedRequests holds b.
		for (String entityId : ids) {
			try {
				ODataBatchableRequest updateRequest = OperationUtil.deleteEntityForBatchRequest(
						connection.getBatchClient(), connection.getAuthenticationContext().getApiEndpoint(),
						entitySetName, entityId);
				ODataChangeset changeset = payloadManager.addChangeset();
				changeset.addRequest(updateRequest);
			} catch (Exception e) {
				logger.debug(e.getMessage(), e);
				rejectedRequests.add(entityId);
			}
		}
		batchResponse = executeBatchRequest(request, payloadManager);
		return OperationUtil.getDeleteMultipleOperationResultForNotSingleTransaction(ids, rejectedRequests, batchResponse);
	}

	/* (non-Javadoc)
	 * @see org.mule.extension.microsoftdynamics365.internal.service.Dynamics365APIService#disassociateEntities(java.lang.String, java.util.Map)
	 */
	@Override
	public void disassociateEntities(String logicalName, Map<String, Object> attributes)
			throws UnauthorizedAccessException, DynamicsException {
		// The map supplies the primary record's id and, after validation as a List, the strings
		// that are each appended as a navigation segment followed by $ref.
		String entityId = OperationUtil.extractEntityId(attributes);
		List<String> entityAttributes = OperationUtil.validateAttributes(attributes, List.class);
		String entitySetName = OperationUtil.getEntitySetNameByLogicalName(logicalName,
				connection.getAuthenticationContext().getApiEndpoint(), connection.getSimpleClient());
		ODataBatchRequest request = connection.getBatchClient().getBatchRequestFactory()
				.getBatchRequest(connection.getAuthenticationContext().getApiEndpoint());
		BatchManager payloadManager = (BatchManager) request.payloadManager();
		// All link removals share one changeset, so they are applied together.
		ODataChangeset changeset = payloadManager.addChangeset();
		for (String relatedEntityKey : entityAttributes) {
			changeset.addRequest(disassociateEntityForBatchRequest(entityId, entitySetName, relatedEntityKey));
		}
		ODataBatchResponse batchResponse = executeBatchRequest(request, payloadManager);
		// Only the first response item is read, matching the single changeset added above, and
		// each response inside it is checked in turn.
		Iterator<ODataBatchResponseItem> batchResponseIterator = batchResponse.getBody();
		ODataBatchResponseItem deleteChangesetResponse = batchResponseIterator.next();
		while (deleteChangesetResponse.hasNext()) {
			ODataDeleteResponse deleteResponse = (ODataDeleteResponse) deleteChangesetResponse.next();
			// Any status other than 204 No Content aborts with a DynamicsException; removals
			// earlier in the iteration are not reported separately.
			if (deleteResponse.getStatusCode() != 204) {
				throw new DynamicsException("Failed to disassociate entities. Please check if related entities attributes are valid.");
			}
		}
	}

	/* (non-Javadoc)
	 * @see org.mule.extension.microsoftdynamics365.internal.service.Dynamics365APIService#retrieveWithPagination(java.net.URI, int)
	 */
	@Override
	public Map<String, Object> retrieveWithPagination(URI uri, int pageSize) throws DynamicsException, UnauthorizedAccessException {
		// The URI is used exactly as given, so the caller supplies any query options, and the raw
		// response body is parsed as JSON into a map.
		ODataRawRequest request = connection.getSimpleClient().getRetrieveRequestFactory().getRawRequest(uri);
		ODataRawResponse response = null;
		// A pageSize of 50 sends the header "Prefer: odata.maxpagesize=50", asking the service for
		// at most 50 records per page; zero or a negative size sends no header, so the service's
		// default paging applies.
		if (pageSize > 0) {
			request.addCustomHeader("Prefer", "odata.maxpagesize=" + pageSize);
		}
		try {
			// Errors are logged and handed to handleException, as in executeRequest.
			response = request.execute();
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
			OperationUtil.handleException(e);
		}
		return DynamicsUtils.getMappedObject(
				DynamicsUtils.getStringFromInputStream(response.getRawResponse()), HashMap.class);
	}

	/* (non-Javadoc)
	 * @see org.mule.extension.microsoftdynamics365.internal.service.Dynamics365APIService#doAction(java.lang.String, java.lang.String, java.lang.String, java.util.Map)
	 */
	@Override
	public Map<String, Object> doAction(String actionName, String boundedEntityType, String boundedEntityId,
			Map<String, Object> relatedEntities) throws UnauthorizedAccessException {
		// validateBoundedAction decides from the type and id whether the action is bound to a
		// record.
		boolean isBounded = OperationUtil.validateBoundedAction(boundedEntityType, boundedEntityId);
		URI location;
		// A bound action is called on a record as entitySet(key)/actionName, and an unbound one is
		// called directly under the endpoint as actionName.
		if (isBounded) {
			UUID boundedEntity = OperationUtil.getUUID(boundedEntityId);
			location = connection.getSimpleClient()
					.newURIBuilder(connection.getAuthenticationContext().getApiEndpoint())
					.appendEntitySetSegment(boundedEntityType).appendKeySegment(boundedEntity)
					.appendActionCallSegment(actionName).build();
		} else {
			location = connection.getSimpleClient()
					.newURIBuilder(connection.getAuthenticationContext().getApiEndpoint())
					.appendActionCallSegment(actionName).build();
		}
		// The related entities map becomes the JSON request body as it stands.
		JSONObject json = new JSONObject();
		json.putAll(relatedEntities);
		// Sent as a POST with no extra headers; invoke adds the access token itself.
		Map<String, Object> invokeResponse = invoke(location.toString(), InvokeHttpMethod.POST, null, json.toString());
		// The response headers are dropped, so callers get only responseMsg, responseCode and
		// body.
		invokeResponse.remove("headers");
		return invokeResponse;
	}

	/**
	 * Process multiple update entities request, wherein
	 * each entity gets updated in its own changeset of the batch request.
	 */
	private DynamicsBulkResult<Map<String, Object>> processMultipleUpdateEntitiesRequest(BatchManager payloadManager,
			List<Map<String, Object>> entitiesForUpdate, String entitySetName) throws DynamicsException, UnauthorizedAccessException {

		// Entities whose update request cannot be built are recorded here and left out of the
		// batch, while each remaining entity goes in its own changeset.
		List<Map<String, Object>> rejectedRequests = new LinkedList<>();
		ODataBatchResponse batchResponse = null;
		for (Map<String, Object> entityForUpdate : entitiesForUpdate) {
			try {
				ODataBatchableRequest updateRequest = getBatchRequestForUpdate(entitySetName, entityForUpdate);
				ODataChangeset changeset = payloadManager.addChangeset();
				changeset.addRequest(updateRequest);
			} catch (Exception e) {
				logger.debug(e.getMessage(), e);
				rejectedRequests.add(entityForUpdate);
			}
		}
		try {
			// getResponse is called on the manager directly rather than through
			// executeBatchRequest, so no request URI is logged for this batch.
			batchResponse = (ODataBatchResponse) payloadManager.getResponse();
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
			OperationUtil.handleException(e);
		}
		// The result is given the full input list, the rejected entries and the response, which is
		// null if handleException returned without throwing.
		return OperationUtil.getNonTransactionalUpdateResult(entitiesForUpdate, rejectedRequests, batchResponse);
	}

	/**
	 * Process single transaction update, wherein
	 * all entities get updated in a single changeset.
	 */
	private DynamicsBulkResult<Map<String, Object>> processSingleTransactionForUpdate(BatchManager payloadManager,
			List<Map<String, Object>> entitiesForUpdate, String entitySetName) throws DynamicsException, UnauthorizedAccessException {
		ODataBatchResponse batchResponse = null;
		// All entries are validated before any request is built; a single rejection means nothing
		// is sent, since the changeset must hold every update.
		List<Map<String, Object>> rejectedRequests = OperationUtil.validateAttributesListForSingleTransaction(entitiesForUpdate);
		if (CollectionUtils.isEmpty(rejectedRequests)) {
			ODataChangeset changeset = payloadManager.addChangeset();
			for (Map<String, Object> entityAttributes : entitiesForUpdate) {
				// Unlike the per-changeset path, an exception while building a request here is not
				// caught and leaves the method.
				changeset.addRequest(getBatchRequestForUpdate(entitySetName, entityAttributes));
			}
			try {
				batchResponse = (ODataBatchResponse) payloadManager.getResponse();
			} catch (Exception e) {
				logger.error(e.getLocalizedMessage(), e);
				OperationUtil.handleException(e);
			}
		} else {
			// Closes the batch body without sending it; batchResponse stays null and the result
			// reports the rejections.
			payloadManager.finalizeBody();
		}
		return OperationUtil.getUpdateMultipleOperationResultForSingleTransaction(entitiesForUpdate, rejectedRequests, batchResponse);
	}

	/**
	 * Get update batch request from entity attributes
	 */
	private ODataBatchableRequest getBatchRequestForUpdate(String entitySetName, Map<String, Object> entityForUpdate)
			throws DynamicsException {
		// The batch client builds this PATCH so it can be added to a changeset; the caller has
		// already resolved the entity set name.
		ODataClient client = connection.getBatchClient();
		// Any exception from these steps is caught by processMultipleUpdateEntitiesRequest, which
		// rejects just that entity, while processSingleTransactionForUpdate lets it propagate.
		String entityId = OperationUtil.extractEntityId(entityForUpdate);
		Map<String, Object> entityAttributes = OperationUtil.validateAttributes(entityForUpdate, Map.class);
		URI uri = client.newURIBuilder(connection.getAuthenticationContext().getApiEndpoint())
				.appendEntitySetSegment(entitySetName).appendKeySegment(OperationUtil.getUUID(entityId)).build();
		ClientObjectFactory objectFactory = client.getObjectFactory();
		ClientEntity entity = objectFactory.newEntity(null);
		if (MapUtils.isNotEmpty(entityAttributes)) {
			OperationUtil.populateEntity(objectFactory, entity.getProperties(), entityAttributes);
		}
		return client.getCUDRequestFactory().getEntityUpdateRequest(uri, UpdateType.PATCH, entity);
	}

	/**
	 * Disassociate entity using batch request
	 */
	private ODataBatchableRequest disassociateEntityForBatchRequest(String entityId, String entitySetName,
			String relatedEntityId) throws DynamicsException {
		// Builds entitySet(id)/relatedEntityId/$ref; a DELETE on this reference removes the link
		// between the two records without deleting either record.
		URI uri = connection.getBatchClient().newURIBuilder(connection.getAuthenticationContext().getApiEndpoint())
				.appendEntitySetSegment(entitySetName).appendKeySegment(OperationUtil.getUUID(entityId))
				.appendNavigationSegment(relatedEntityId).appendRefSegment().build();
		return connection.getBatchClient().getCUDRequestFactory().getDeleteRequest(uri);
	}

	/**
	 * Execute batch request
	 */
	private ODataBatchResponse executeBatchRequest(ODataBatchRequest batchRequestToExecute, BatchManager payloadManager)
			throws UnauthorizedAccessException {
		try {
			logger.debug("Requested: " + batchRequestToExecute.getURI().toString());
			// getResponse on the manager completes and sends the streamed batch body; the batch
			// request object is used here only for its URI in the log.
			return (ODataBatchResponse) payloadManager.getResponse();
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
			OperationUtil.handleException(e);
		}
		// Reached only when handleException returns without throwing, in which case callers
		// receive null.
		return null;
	}

	/**
	 * Execute request
	 */
	private ODataResponse executeRequest(ODataBasicRequest request) throws UnauthorizedAccessException {
		try {
			logger.debug("Requested: " + request.getURI().toString());
			// Any exception from execute is logged and passed to handleException.
			return request.execute();
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
			OperationUtil.handleException(e);
		}
		return null;
	}
	
	/* (non-Javadoc)
	 * @see org.mule.extension.microsoftdynamics365.internal.service.Dynamics365APIService#invoke(java.lang.String, org.mule.extension.microsoftdynamics365.api.utils.rest.InvokeHttpMethod, java.util.Map, java.lang.String)
	 */
	@Override
	public Map<String, Object> invoke(String uri, InvokeHttpMethod httpMethod, Map<String, String> headers, String json) throws DynamicsException, UnauthorizedAccessException {
		Map<String, Object> mapResponse = new HashMap<>();
		// A fresh HttpClient is created from the simple client's factory for each call and closed
		// in the finally block, so no client outlives one invoke.
		HttpClient httpclient = connection.getSimpleClient().getConfiguration().getHttpClientFactory().create(null, null);
		// OperationUtil turns the string into a URI before the method switch.
		URI resource = OperationUtil.getURI(uri);
		try {
			HttpUriRequest request;
			// POST, PUT and PATCH attach the JSON string as a UTF-8 body, while GET and DELETE
			// ignore it.
			switch (httpMethod) {
			case POST: {
				HttpPost httpPost = new HttpPost(resource);
				httpPost.setEntity(new StringEntity(json, StandardCharsets.UTF_8));
				request = httpPost;
				break;
			}
			case GET: {
				HttpGet httpGet = new HttpGet(resource);
				request = httpGet;
				break;
			}
			case PUT: {
				HttpPut httpPut = new HttpPut(resource);
				httpPut.setEntity(new StringEntity(json, StandardCharsets.UTF_8));
				request = httpPut;
				break;
			}
			case PATCH: {
				HttpPatch httpPatch = new HttpPatch(resource);
				httpPatch.setEntity(new StringEntity(json, StandardCharsets.UTF_8));
				request = httpPatch;
				break;
			}
			case DELETE: {
				HttpDelete httpDelete = new HttpDelete(resource);
				request = httpDelete;
				break;
			}
			default:
				// This exception is caught below and wrapped in another DynamicsException with the
				// same message.
				throw new DynamicsException("Unsuported HTTP method. Only GET, POST, PUT, PATCH, DELETE are supported.");
			}
			// A null header map is replaced with an empty one, and the access token from the
			// authentication context is passed in on every call.
			OperationUtil.addHeaders(request, (headers == null ? Collections.emptyMap() : headers), connection.getAuthenticationContext().getAccessToken());
			HttpResponse response = httpclient.execute(request);
			final int statusCode = response.getStatusLine().getStatusCode();
			// A 401 is the only status turned into an exception; every other status, including
			// other errors, is returned in the map for the caller to inspect.
			if (statusCode == 401) {
				final String msg = "Incorrect Credentials";
				throw new UnauthorizedAccessException(msg);
			}
			mapResponse.put("responseMsg", response.getStatusLine().getReasonPhrase());
			// The code is stored as a string, for example "200".
			mapResponse.put("responseCode", String.valueOf(response.getStatusLine().getStatusCode()));
			mapResponse.put("headers", OperationUtil.getHeadersMap(response.getAllHeaders()));
			// A response with no entity gets an empty string body, so the body key is present in
			// every returned map.
			if (response.getEntity() == null) {
				mapResponse.put("body", "");
			} else {
				mapResponse.put("body", EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8.name()));
			}
			return mapResponse;
		} catch (UnauthorizedAccessException e) {
			throw e;
		} catch (Exception e) {
			throw new DynamicsException(e.getMessage(), e);
		} finally {
			// Runs on success and on every exception, so the client is closed even when a 401 is
			// thrown.
			connection.getSimpleClient().getConfiguration().getHttpClientFactory().close(httpclient);
		}
	}	
}
