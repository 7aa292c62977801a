/*
 * Sends bulk create, update and delete calls for Dynamics 365 entities as one OData batch request
 * through the connection's batch client, and removes entity associations in one changeset. Each
 * bulk method chooses by useSingleTransaction between one changeset holding every request, which
 * the server applies all or nothing, and one changeset per item. Results are matched by position:
 * the i-th input is paired with the next response read, so requests must be added in input order.
 * Inputs rejected before sending get a local 400 ErrorResponse instead of a server response.
 * processErrorFromServer chooses between the batch-level error and the last item response.
 */
package org.mule.extension.microsoftdynamics365.internal.service;

import java.net.URI;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.olingo.client.api.ODataClient;
import org.apache.olingo.client.api.communication.request.ODataBatchableRequest;
import org.apache.olingo.client.api.communication.request.batch.BatchManager;
import org.apache.olingo.client.api.communication.request.batch.ODataBatchRequest;
import org.apache.olingo.client.api.communication.request.batch.ODataBatchResponseItem;
import org.apache.olingo.client.api.communication.request.batch.ODataChangeset;
import org.apache.olingo.client.api.communication.request.cud.UpdateType;
import org.apache.olingo.client.api.communication.response.ODataBatchResponse;
import org.apache.olingo.client.api.communication.response.ODataDeleteResponse;
import org.apache.olingo.client.api.communication.response.ODataResponse;
import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.domain.ClientObjectFactory;
import org.mule.connectors.commons.template.service.DefaultConnectorService;
import org.mule.extension.microsoftdynamics365.internal.config.Dynamics365Configuration;
import org.mule.extension.microsoftdynamics365.internal.connection.Dynamics365Connection;
import org.mule.extension.microsoftdynamics365.internal.error.exception.EntityDisassociationFailedException;
import org.mule.extension.microsoftdynamics365.internal.operation.util.OperationUtil;
import org.mule.extension.microsoftdynamics365.internal.service.dto.DynamicsBulkItem;
import org.mule.extension.microsoftdynamics365.internal.service.dto.DynamicsBulkItem.BulkItemBuilder;
import org.mule.extension.microsoftdynamics365.internal.service.dto.DynamicsBulkResult;
import org.mule.extension.microsoftdynamics365.internal.service.dto.DynamicsBulkResult.BulkOperationResultBuilder;
import org.mule.extension.microsoftdynamics365.internal.service.dto.ErrorResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation for {@link Dynamics365BulkAPIService}
 */
public class Dynamics365BulkAPIServiceImpl
    extends DefaultConnectorService<Dynamics365Configuration, Dynamics365Connection>
    implements Dynamics365BulkAPIService {

  private static final Logger logger = LoggerFactory.getLogger(Dynamics365BulkAPIServiceImpl.class);

  /**
   * @param config     Configuration for the service
   * @param connection Connection to the service
   */
  public Dynamics365BulkAPIServiceImpl(Dynamics365Configuration config, Dynamics365Connection connection) {
    super(config, connection);
  }

  /**
   * Creates one entity per attribute map. The result has one item per map, in list order.
   */
  @Override
  public DynamicsBulkResult<Map<String, Object>> createMultipleEntities(String logicalName,
                                                                        List<Map<String, Object>> attributesList,
                                                                        boolean useSingleTransaction) {
    String entitySetName = OperationUtil.getEntitySetNameByLogicalName(logicalName, getConnection());

    // Built once and shared by every create request, because each create posts to the entity set
    // collection rather than to a keyed entity.
    URI uri = getConnection().getBatchClient().newURIBuilder(getConnection().getApiEndpoint())
        .appendEntitySetSegment(entitySetName).build();

    ODataBatchRequest request = getConnection().getBatchClient()
        .getBatchRequestFactory().getBatchRequest(getConnection().getApiEndpoint());

    // The payload manager collects the changesets and sends them when getResponse is called, so
    // every addChangeset and addRequest call must come before getResponse.
    BatchManager payloadManager = (BatchManager) request.payloadManager();

    if (useSingleTransaction) {
      ODataChangeset changeset = payloadManager.addChangeset();
      for (Map<String, Object> entityAttributes : attributesList) {
        changeset
            .addRequest(OperationUtil.createEntityForBatchRequest(getConnection().getBatchClient(), uri, entityAttributes));
      }

      // Finishes the multipart body, sends the batch and waits for the response; no request can be
      // added after this.
      ODataBatchResponse batchResponse = (ODataBatchResponse) payloadManager.getResponse();
      final BulkOperationResultBuilder<Map<String, Object>> builder = DynamicsBulkResult.builder();

      Iterator<ODataBatchResponseItem> iter = batchResponse.getBody();
      ODataBatchResponseItem responseEntity = null;
      ODataResponse oDataResponse = null;
      // both iterators are stuck together in a single transaction. We take the first one to iterate the ODataResponses.
      responseEntity = iter.next();
      // With a single changeset, the inner responses come back in the order the requests were
      // added, so the i-th response belongs to attributesList.get(i).
      for (int i = 0; i < attributesList.size(); i++) {
        Map<String, Object> itemPayload = attributesList.get(i);
        try {
          // If this read fails, oDataResponse still holds the previous item's response, or null
          // for the first item. processErrorFromServer uses that value when the batch status is
          // 200.
          oDataResponse = (ODataResponse) responseEntity.next();
          builder.addItem(OperationUtil.getBulkItem(oDataResponse, itemPayload));
        } catch (Exception e) {
          logger.warn(e.getMessage(), e);
          processErrorFromServer(batchResponse, builder, itemPayload, oDataResponse);
        }
      }
      return builder.build();
    }

    // Separate transactions: each entity gets its own changeset, so the batch body has one
    // response item per entity and one failure does not roll back the others.
    for (Map<String, Object> entityAttributes : attributesList) {
      ODataChangeset changeset = payloadManager.addChangeset();
      changeset.addRequest(OperationUtil.createEntityForBatchRequest(getConnection().getBatchClient(), uri, entityAttributes));
    }

    ODataBatchResponse batchResponse = (ODataBatchResponse) payloadManager.getResponse();
    final BulkOperationResultBuilder<Map<String, Object>> builder = DynamicsBulkResult.builder();
    Iterator<ODataBatchResponseItem> iter = batchResponse.getBody();
    ODataBatchResponseItem responseEntity = null;
    ODataResponse oDataResponse = null;
    for (int i = 0; i < attributesList.size(); i++) {
      Map<String, Object> itemPayload = attributesList.get(i);
      try {
        // The outer iterator is advanced once per item, because each changeset wraps exactly one
        // request.
        responseEntity = iter.next();
        oDataResponse = (ODataResponse) responseEntity.next();
        builder.addItem(OperationUtil.getBulkItem(oDataResponse, itemPayload));
      } catch (Exception e) {
        logger.warn(e.getMessage(), e);
        // The item's own response could not be read, so the error is taken from the status of the
        // whole batch.
        oDataResponse = new ErrorResponse(batchResponse);
        builder.addItem(OperationUtil.getBulkItem(oDataResponse, itemPayload));
      }
    }
    return builder.build();
  }

  /**
   * Updates entities with PATCH. Each map must carry an entity id in UUID form plus a map of
   * attributes.
   */
  @Override
  public DynamicsBulkResult<Map<String, Object>> updateMultipleEntities(String logicalName,
                                                                        List<Map<String, Object>> attributesList,
                                                                        boolean useSingleTransaction) {
    String entitySetName = OperationUtil.getEntitySetNameByLogicalName(logicalName, getConnection());

    ODataBatchRequest request =
        getConnection().getBatchClient().getBatchRequestFactory().getBatchRequest(getConnection().getApiEndpoint());

    BatchManager payloadManager = (BatchManager) request.payloadManager();

    if (useSingleTransaction) {
      //all or non, if one fail, then roll back
      ODataBatchResponse batchResponse = null;
      // In single-transaction mode every map is checked before anything is added, because one bad
      // item must stop the whole changeset from being sent.
      List<Map<String, Object>> rejectedRequests = new LinkedList<>();
      for (Map<String, Object> entityAttributes : attributesList) {
        try {
          String entityId = OperationUtil.extractEntityId(entityAttributes);
          OperationUtil.validateAttributes(entityAttributes, Map.class);
          // Used only for its check: it throws IllegalArgumentException for a string that is not a
          // UUID, which marks the item as rejected. The parsed value is discarded.
          UUID.fromString(entityId);
        } catch (Exception e) {
          logger.debug(e.getMessage(), e);
          rejectedRequests.add(entityAttributes);
        }
      }

      if (CollectionUtils.isEmpty(rejectedRequests)) {
        ODataChangeset changeset = payloadManager.addChangeset();
        for (Map<String, Object> entityAttributes : attributesList) {
          changeset.addRequest(getBatchRequestForUpdate(entitySetName, entityAttributes));
        }
        batchResponse = (ODataBatchResponse) payloadManager.getResponse();
      } else {
        // At least one item was rejected, so the body is closed without sending the changeset, and
        // batchResponse stays null.
        payloadManager.finalizeBody();
      }
      // true exactly when some item was rejected above, because getResponse is called only when
      // nothing was rejected.
      boolean noResponse = batchResponse == null;
      final BulkOperationResultBuilder<Map<String, Object>> builder = DynamicsBulkResult.builder();
      // both iterators are stuck together in a single transaction. We take the first one to iterate the ODataResponses.
      ODataBatchResponseItem responseEntity = null;
      if (!noResponse) {
        Iterator<ODataBatchResponseItem> iter = batchResponse.getBody();
        responseEntity = iter.next();
      }
      ODataResponse oDataResponse = null;
      for (Map<String, Object> itemPayload : attributesList) {
        // contains and remove compare maps by equals. Equal duplicate maps are therefore each
        // consumed once: if two equal maps were rejected, the list holds two copies and each pass
        // removes one.
        boolean isRejected = rejectedRequests.contains(itemPayload);
        if (isRejected) {
          oDataResponse =
              new ErrorResponse(400,
                                "This entity was rejected. Please check you provided the required fields.");
          builder.addItem(OperationUtil.getBulkItem(oDataResponse, itemPayload));
          rejectedRequests.remove(itemPayload);
        } else {
          // A valid item in a batch that was never sent still fails, with a message that names the
          // other rejections rather than this item.
          if (noResponse) {
            oDataResponse =
                new ErrorResponse(400,
                                  "Other requests were already rejected! No request was made to the server.");
            builder.addItem(OperationUtil.getBulkItem(oDataResponse, itemPayload));
          } else {
            try {
              oDataResponse = (ODataResponse) responseEntity.next();
              builder.addItem(OperationUtil.getBulkItem(oDataResponse, itemPayload));
            } catch (Exception e) {
              logger.warn(e.getMessage(), e);
              processErrorFromServer(batchResponse, builder, itemPayload, oDataResponse);
            }
          }
        }
      }
      return builder.build();
    }

    //separated transactions
    List<Map<String, Object>> rejectedRequests = new LinkedList<>();
    // Separate transactions: a request that cannot be built (missing id, bad attributes, or an id
    // that is not a UUID) is recorded as rejected and gets no changeset. The response therefore
    // has fewer items than the input.
    for (Map<String, Object> entityForUpdate : attributesList) {
      try {
        ODataBatchableRequest updateRequest = getBatchRequestForUpdate(entitySetName, entityForUpdate);
        ODataChangeset changeset = payloadManager.addChangeset();
        changeset.addRequest(updateRequest);
      } catch (Exception e) {
        logger.debug(e.getMessage(), e);
        rejectedRequests.add(entityForUpdate);
      }
    }
    // Sent even when every item was rejected; in that case the loop below never reads from the
    // response iterator.
    ODataBatchResponse batchResponse = (ODataBatchResponse) payloadManager.getResponse();
    final BulkOperationResultBuilder<Map<String, Object>> builder = DynamicsBulkResult.builder();
    Iterator<ODataBatchResponseItem> iter = batchResponse.getBody();
    // iter advances only for items that are not rejected, which keeps the responses aligned.
    // Example: for [A, B(bad id), C], two changesets are sent; A reads response 1, B gets a local
    // 400, and C reads response 2.
    for (Map<String, Object> itemPayload : attributesList) {
      boolean isRejected = rejectedRequests.contains(itemPayload);
      if (isRejected) {
        ODataResponse oDataResponse =
            new ErrorResponse(400,
                              "This entity was rejected for update. Please check you provided all the requiered fields.");
        builder.addItem(OperationUtil.getBulkItem(oDataResponse, itemPayload));
        rejectedRequests.remove(itemPayload);
      } else {
        try {
          ODataBatchResponseItem responseEntity = iter.next();
          ODataResponse oDataResponse = (ODataResponse) responseEntity.next();
          builder.addItem(OperationUtil.getBulkItem(oDataResponse, itemPayload));
        } catch (RuntimeException e) {
          logger.debug(e.getMessage(), e);
          ODataResponse oDataResponse = new ErrorResponse(batchResponse);
          builder.addItem(OperationUtil.getBulkItem(oDataResponse, itemPayload));
        }
      }
    }
    return builder.build();
  }

  /**
   * Deletes entities by id. Each id must be a string in UUID form.
   */
  @Override
  public DynamicsBulkResult<String> deleteMultipleEntities(String logicalName, List<String> ids,
                                                           boolean useSingleTransaction) {
    List<String> rejectedRequests = new LinkedList<>();
    String entitySetName = OperationUtil.getEntitySetNameByLogicalName(logicalName, getConnection());

    ODataBatchRequest request =
        getConnection().getBatchClient().getBatchRequestFactory().getBatchRequest(getConnection().getApiEndpoint());

    BatchManager payloadManager = (BatchManager) request.payloadManager();
    ODataBatchResponse batchResponse = null;
    if (useSingleTransaction) {
      rejectedRequests = new LinkedList<>();
      for (String entityId : ids) {
        try {
          UUID.fromString(entityId);
        } catch (Exception e) {
          logger.debug(e.getLocalizedMessage(), e);
          rejectedRequests.add(entityId);
        }
      }
      // Delete requests are added only when every id parsed as a UUID; otherwise no request
      // reaches the server.
      if (CollectionUtils.isEmpty(rejectedRequests)) {
        ODataChangeset changeset = payloadManager.addChangeset();
        for (String entityId : ids) {
          changeset.addRequest(OperationUtil.deleteEntityForBatchRequest(getConnection().getBatchClient(),
                                                                         getConnection().getApiEndpoint(), entitySetName,
                                                                         entityId));
        }
        batchResponse = (ODataBatchResponse) payloadManager.getResponse();
      } else {
        payloadManager.finalizeBody();
      }
      boolean noResponse = batchResponse == null;
      final BulkOperationResultBuilder<String> builder = DynamicsBulkResult.builder();
      // both iterators are stuck together in a single transaction. We take the first one to iterate the ODataResponses.
      ODataBatchResponseItem responseEntity = null;
      if (!noResponse) {
        Iterator<ODataBatchResponseItem> iter = batchResponse.getBody();
        responseEntity = iter.next();
      }
      // The loop walks ids by index so each result stays in input order. A duplicate id that was
      // rejected is matched again for each copy, because one copy is removed per pass.
      for (int i = 0; i < ids.size(); i++) {
        ODataResponse oDataResponse = null;
        String itemPayload = ids.get(i);
        boolean isRejected = rejectedRequests.contains(itemPayload);
        if (isRejected) {
          oDataResponse =
              new ErrorResponse(400,
                                "The ID for this request was rejected. The ID must have the UUID format.");
          builder.addItem(getBulkItemForDelete(oDataResponse, itemPayload));
          // Remove the ids that were already rejected.
          rejectedRequests.remove(itemPayload);
        } else {
          if (noResponse) {
            oDataResponse =
                new ErrorResponse(400,
                                  "Some delete requests were rejected because the ID was missing or not well formatted.");
            builder.addItem(getBulkItemForDelete(oDataResponse, itemPayload));
          } else {
            try {
              oDataResponse = (ODataResponse) responseEntity.next();
              builder.addItem(getBulkItemForDelete(oDataResponse, itemPayload));
            } catch (RuntimeException e) {
              logger.debug(e.getMessage(), e);
              processErrorFromServer(batchResponse, builder, itemPayload, oDataResponse);
            }
          }
        }
      }
      return builder.build();
    }
    // Separate transactions: an id whose delete request cannot be built is kept out of the batch
    // and gets a local 400 below.
    for (String entityId : ids) {
      try {
        ODataBatchableRequest updateRequest =
            OperationUtil.deleteEntityForBatchRequest(getConnection().getBatchClient(), getConnection().getApiEndpoint(),
                                                      entitySetName, entityId);
        ODataChangeset changeset = payloadManager.addChangeset();
        changeset.addRequest(updateRequest);
      } catch (Exception e) {
        logger.debug(e.getMessage(), e);
        rejectedRequests.add(entityId);
      }
    }
    batchResponse = (ODataBatchResponse) payloadManager.getResponse();
    final BulkOperationResultBuilder<String> builder = DynamicsBulkResult.builder();
    Iterator<ODataBatchResponseItem> iter = batchResponse.getBody();
    for (int i = 0; i < ids.size(); i++) {
      String itemPayload = ids.get(i);
      boolean isRejected = rejectedRequests.contains(itemPayload);
      if (isRejected) {
        ODataResponse oDataResponse =
            new ErrorResponse(400,
                              "The ID for this request was rejected. The ID must have the UUID format.");
        builder.addItem(getBulkItemForDelete(oDataResponse, itemPayload));
        // Remove the ids that were already rejected.
        rejectedRequests.remove(itemPayload);
      } else {
        try {
          ODataBatchResponseItem responseEntity = iter.next();
          ODataResponse oDataResponse = (ODataResponse) responseEntity.next();
          builder.addItem(getBulkItemForDelete(oDataResponse, itemPayload));
        } catch (Exception e) {
          logger.warn(e.getMessage(), e);
          // The error item carries the status code and status message of the whole batch response.
          ODataResponse oDataResponse = new ErrorResponse(batchResponse.getStatusCode(), batchResponse.getStatusMessage());
          builder.addItem(getBulkItemForDelete(oDataResponse, itemPayload));
        }
      }
    }
    return builder.build();
  }

  /**
   * Maps a delete response to a result item. Only status 204 (No Content) counts as success, and
   * only then is the record id parsed back from the id string. Example: status 404 gives
   * successful=false, statusCode "404" and the response's status message as the message.
   */
  private BulkItemBuilder<String> getBulkItemForDelete(ODataResponse item, String payload) {
    boolean isSuccesful = item.getStatusCode() == 204;
    BulkItemBuilder<String> bulkItemBuilder = DynamicsBulkItem.builder();
    bulkItemBuilder.setSuccessful(isSuccesful);
    bulkItemBuilder.setPayload(payload);
    bulkItemBuilder.setStatusCode(String.valueOf(item.getStatusCode()));
    if (isSuccesful) {
      // In single-transaction mode every id that reaches here already parsed as a UUID. In
      // separate mode, a 204 can only come from a request built for that id.
      bulkItemBuilder.setRecordId(UUID.fromString(payload));
    } else {
      bulkItemBuilder.setMessage(item.getStatusMessage());
    }

    return bulkItemBuilder;
  }

  /**
   * Removes links from one entity. For each navigation property name in the attribute list, a
   * DELETE on entitySet(id)/navigation/$ref is added to one shared changeset, so the server
   * applies all of them or none.
   */
  @Override
  public void disassociateEntities(String logicalName, Map<String, Object> attributes) {
    String entityId = OperationUtil.extractEntityId(attributes);
    List<String> entityAttributes = OperationUtil.validateAttributes(attributes, List.class);
    String entitySetName = OperationUtil.getEntitySetNameByLogicalName(logicalName, getConnection());
    ODataBatchRequest request =
        getConnection().getBatchClient().getBatchRequestFactory().getBatchRequest(getConnection().getApiEndpoint());
    BatchManager payloadManager = (BatchManager) request.payloadManager();
    ODataChangeset changeset = payloadManager.addChangeset();
    for (String relatedEntityKey : entityAttributes) {
      changeset.addRequest(getConnection().getBatchClient().getCUDRequestFactory()
          .getDeleteRequest(getConnection().getBatchClient()
              .newURIBuilder(getConnection()
                  .getApiEndpoint())
              .appendEntitySetSegment(entitySetName)
              .appendKeySegment(UUID.fromString(entityId))
              .appendNavigationSegment(relatedEntityKey)
              .appendRefSegment()
              .build()));
    }
    ODataBatchResponse batchResponse = (ODataBatchResponse) payloadManager.getResponse();
    Iterator<ODataBatchResponseItem> batchResponseIterator = batchResponse.getBody();
    // Only the first response item is read, because every request was placed in the single
    // changeset.
    ODataBatchResponseItem deleteChangesetResponse = batchResponseIterator.next();
    while (deleteChangesetResponse.hasNext()) {
      ODataDeleteResponse deleteResponse = (ODataDeleteResponse) deleteChangesetResponse.next();
      // Stops at the first response that is not 204 and throws. No result is returned on success.
      if (deleteResponse.getStatusCode() != 204) {
        throw new EntityDisassociationFailedException();
      }
    }
  }

  /**
   * Builds a PATCH request for entitySet(id) with an entity that has no type name. It throws when
   * the id is missing or is not a UUID, or when the attributes fail validation; the
   * separate-transaction path relies on this to mark rejections. An empty attribute map produces a
   * PATCH with no properties.
   */
  private ODataBatchableRequest getBatchRequestForUpdate(String entitySetName, Map<String, Object> entityForUpdate) {
    final ODataClient client = getConnection().getBatchClient();
    String entityId = OperationUtil.extractEntityId(entityForUpdate);
    Map<String, Object> entityAttributes = OperationUtil.validateAttributes(entityForUpdate, Map.class);
    URI uri =
        client.newURIBuilder(getConnection().getApiEndpoint()).appendEntitySetSegment(entitySetName)
            .appendKeySegment(UUID.fromString(entityId))
            .build();
    final ClientObjectFactory objectFactory = client.getObjectFactory();
    final ClientEntity entity = objectFactory.newEntity(null);
    if (MapUtils.isNotEmpty(entityAttributes)) {
      OperationUtil.populateEntity(objectFactory, entity.getProperties(), entityAttributes);
    }
    return client.getCUDRequestFactory().getEntityUpdateRequest(uri, UpdateType.PATCH, entity);
  }

  /**
   * Adds an error item for one payload after its response could not be read. If the whole batch
   * status is not 200, the error comes from the batch. Otherwise it comes from
   * lastOdataBatchResponse. Example: batch 200 with a bad inner part gives the error of the last
   * response read; batch 400 gives the batch's 400.
   */
  private <T> void processErrorFromServer(ODataBatchResponse entireBatch, BulkOperationResultBuilder<T> builder,
                                          T itemPayload,
                                          ODataResponse lastOdataBatchResponse) {
    builder.addItem(OperationUtil.getBulkItem(Optional.of(entireBatch).filter(batch -> batch.getStatusCode() != 200)
        .map(ErrorResponse::new)
        // if the entire batch failed, the error is taken from it; otherwise it is taken from the last response read
        .orElse(new ErrorResponse(lastOdataBatchResponse)), itemPayload));
  }
}
