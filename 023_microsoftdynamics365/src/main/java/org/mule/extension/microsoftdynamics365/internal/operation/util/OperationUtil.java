/*
 * Utility methods shared by the Dynamics 365 operations: resolving entity set names and logical
 * names from the Web API's EntityDefinitions metadata, sending raw GET requests through an Olingo
 * ODataClient, turning attribute maps into OData primitive properties, and building batch create
 * and delete requests. After a batch runs, the result builders walk the caller's payload list in
 * order. Each payload is paired with the next response from the batch, or with a synthetic
 * ErrorResponse when it was rejected before sending or no response exists. The resulting
 * DynamicsBulkResult items are converted by computeBulkOperationResult into a Mule
 * BulkOperationResult. The validate* methods run before a batch is built, and the rejected list
 * they return is passed to the matching result builder, which removes entries as it matches them.
 * Set names resolved by logical name are kept in a static synchronized map that all callers share.
 */
package org.mule.extension.microsoftdynamics365.internal.operation.util;

import java.math.BigDecimal;
import java.net.URI;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpMessage;
import org.apache.olingo.client.api.ODataClient;
import org.apache.olingo.client.api.communication.ODataClientErrorException;
import org.apache.olingo.client.api.communication.request.AsyncRequestWrapper;
import org.apache.olingo.client.api.communication.request.ODataBatchableRequest;
import org.apache.olingo.client.api.communication.request.batch.ODataBatchResponseItem;
import org.apache.olingo.client.api.communication.request.retrieve.ODataRawRequest;
import org.apache.olingo.client.api.communication.response.AsyncResponseWrapper;
import org.apache.olingo.client.api.communication.response.ODataBatchResponse;
import org.apache.olingo.client.api.communication.response.ODataResponse;
import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.domain.ClientObjectFactory;
import org.apache.olingo.client.api.domain.ClientPrimitiveValue;
import org.apache.olingo.client.api.domain.ClientProperty;
import org.apache.olingo.commons.api.ex.ODataError;
import org.apache.olingo.commons.api.http.HttpMethod;
import org.mule.extension.microsoftdynamics365.internal.service.dto.DynamicsBulkItem;
import org.mule.extension.microsoftdynamics365.internal.service.dto.DynamicsBulkResult;
import org.mule.extension.microsoftdynamics365.internal.service.dto.ErrorResponse;
import org.mule.extension.microsoftdynamics365.internal.service.exception.DynamicsException;
import org.mule.extension.microsoftdynamics365.internal.service.exception.UnauthorizedAccessException;
import org.mule.extension.microsoftdynamics365.internal.utils.DynamicsUtils;
import org.mule.runtime.api.bulk.BulkItem;
import org.mule.runtime.api.bulk.BulkOperationResult;
import org.mule.runtime.api.metadata.MediaType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides utility methods which can be used by all operation classes.
 */
public class OperationUtil {

  /**
   * Shared by every static method; the request, error and batch paths log the full exception here
   * before converting or swallowing it.
   */
  private static final Logger logger = LoggerFactory.getLogger(OperationUtil.class);

  // Cache where key is a entity logical name and value is a entity set name
  private static Map<String, String> entitySetNameByLogicalNameCache = Collections.synchronizedMap(new HashMap<>());

  /**
   * JSON key in an EntityDefinitions record holding the name used in resource URLs; also one of
   * the two fields requested by the $select query below.
   */
  private static final String ENTITY_SET_NAME = "EntitySetName";

  /**
   * JSON key in an EntityDefinitions record holding the entity's logical name.
   */
  private static final String LOGICAL_NAME = "LogicalName";

  /**
   * Formatted with a logical name, e.g. "foo" gives "EntityDefinitions(LogicalName='foo')/", then
   * appended to the API endpoint.
   */
  private static final String ENTITY_DEFINITION_BY_LOGICAL_NAME = "EntityDefinitions(LogicalName='%s')/";

  /**
   * Expands to "EntityDefinitions/?$select=LogicalName,EntitySetName", a single request listing
   * every entity with just those two fields.
   */
  private static final String ENTITY_DEFINITION_LOGICAL_NAME_AND_ENTITY_SET_NAME =
      "EntityDefinitions/?$select=" + LOGICAL_NAME + "," + ENTITY_SET_NAME;

  /**
   * Response header whose value carries the URI of a created or updated record; getBulkItem parses
   * the record id out of it.
   */
  private static final String ENTITY_ID_HEADER = "OData-EntityId";

  /**
   * Compared against ODataError.getCode() to tell an authorization failure apart from other client
   * errors.
   */
  private static final String STR_UNAUTHORIZED = "401";

  /**
   * Together with RIGHT_BRACKET, these mark the key segment that parseEntityIdFromURI extracts
   * from an entity URI.
   */
  private static final String LEFT_BRACKET = "(";
  private static final String RIGHT_BRACKET = ")";


  /**
   * Top-level JSON key under which the EntityDefinitions collection response lists its records.
   */
  private static final String VALUE_KEY = "value";

  /**
   * Key in an update or delete payload map holding the target record's id as a string;
   * extractEntityId rejects it when blank.
   */
  public static final String CUSTOM_ENTITY_KEY = "entityId";

  /**
   * Key in an update payload map holding the attribute map to send; validateAttributes requires it
   * to be present and of the expected type.
   */
  public static final String CUSTOM_ATTRIBUTES_KEY = "attributes";


  /**
   * This method returns an entity set name reference for the given entity logical name.
   *
   * @param entityLogicalName name of the entity which set name reference is required.
   * @param apiEndpoint URL of the dynamics 365 instance.
   * @param oDataClient OData client.
   * @return String entity set name.
   */
  public static String getEntitySetNameByLogicalName(String entityLogicalName, String apiEndpoint, ODataClient oDataClient)
      throws DynamicsException, UnauthorizedAccessException {
    // Looks in the shared static cache first, so only the first lookup per logical name reaches
    // the server. Two threads missing at once may both fetch, and the second put simply stores the
    // same value again.
    String cacheValue = entitySetNameByLogicalNameCache.get(entityLogicalName);
    if (cacheValue != null) {
      return cacheValue;
    }

    // A miss fetches the whole entity definition, but only its EntitySetName field is used.
    Map<String, Object> entityDefinition = getEntityDefinitionByLogicalName(entityLogicalName, apiEndpoint, oDataClient);
    String entitySetName = (String) entityDefinition.get(ENTITY_SET_NAME);

    // A null or empty set name throws here before the put, so failed lookups are never cached and
    // are retried on the next call.
    if (StringUtils.isEmpty(entitySetName)) {
      throw new DynamicsException("Could not find the entity set name for " + entityLogicalName);
    }

    // Caching the value
    entitySetNameByLogicalNameCache.put(entityLogicalName, entitySetName);
    return entitySetName;
  }

  /**
   * This method returns an entity logical name reference for the given entity set name.
   *
   * @param entitySetName name of the entity which logical name reference is required.
   * @param apiEndpoint URL of the dynamics 365 instance.
   * @param oDataClient OData client.
   * @return String entity logical name.
   */
  public static String getLogicalNameByEntitySetName(String entitySetName, String apiEndpoint, ODataClient oDataClient)
      throws DynamicsException, UnauthorizedAccessException {
    // Not cached: each call downloads the LogicalName and EntitySetName pair for every entity
    // definition and scans it.
    Map<String, Object> entityDefinitionsResponse = getLogicalNameAndEntitySetName(apiEndpoint, oDataClient);
    List<LinkedHashMap<String, String>> values =
        (List<LinkedHashMap<String, String>>) entityDefinitionsResponse.get(VALUE_KEY);
    String logicalName = null;
    // Linear scan that stops at the first record whose EntitySetName equals the argument exactly
    // (case-sensitive); later matches are ignored.
    for (LinkedHashMap<String, String> value : values) {
      if (entitySetName.equals(value.get(ENTITY_SET_NAME))) {
        logicalName = value.get(LOGICAL_NAME);
        break;
      }
    }
    // Covers both no match and a match whose LogicalName is blank; either way the caller gets a
    // DynamicsException instead of null.
    if (StringUtils.isBlank(logicalName)) {
      throw new DynamicsException("Could not find the entity logical name for " + entitySetName);
    }

    return logicalName;
  }


  public static Map<String, Object> getLogicalNameAndEntitySetName(String apiEndpoint, ODataClient oDataClient)
      throws DynamicsException, UnauthorizedAccessException {

    // The endpoint and resource are joined without a separator, so apiEndpoint is expected to end
    // with "/".
    String entityMetadataEndpoint = apiEndpoint + ENTITY_DEFINITION_LOGICAL_NAME_AND_ENTITY_SET_NAME;
    String jsonResponse = rawAsyncGetRequest(entityMetadataEndpoint, oDataClient);

    // Deserializes the JSON body into a HashMap; the records sit under the "value" key as a list
    // of maps.
    return DynamicsUtils.getMappedObject(jsonResponse, HashMap.class);

  }


  public static Map<String, Object> getEntityDefinitionByLogicalName(String logicalName, String apiEndpoint,
                                                                     ODataClient oDataClient)
      throws DynamicsException, UnauthorizedAccessException {

    // The logical name is inserted between the quotes unescaped, so the resulting URL is only as
    // well-formed as the name passed in.
    String entityDefinitionResource = String.format(ENTITY_DEFINITION_BY_LOGICAL_NAME, logicalName);
    String entityMetadataEndpoint = apiEndpoint + entityDefinitionResource;
    String jsonResponse = rawAsyncGetRequest(entityMetadataEndpoint, oDataClient);

    return DynamicsUtils.getMappedObject(jsonResponse, HashMap.class);

  }

  public static String rawAsyncGetRequest(String uri, ODataClient oDataClient) throws DynamicsException {

    // Converts the string through DynamicsUtils, which reports a malformed address as a
    // DynamicsException before any request is built.
    URI resource = DynamicsUtils.getURI(uri);
    ODataRawRequest requestWrapper = oDataClient.getRetrieveRequestFactory().getRawRequest(resource);

    // Sets the X-HTTP-Method override to GET, marking the raw request explicitly as a plain
    // retrieve.
    requestWrapper.setXHTTPMethod(HttpMethod.GET.name());

    // The request is wrapped for asynchronous execution, but execute() here is called directly and
    // its result is used on the next lines.
    AsyncRequestWrapper<ODataResponse> asyncRequest = oDataClient
        .getAsyncRequestFactory()
        .getAsyncRequestWrapper(requestWrapper);

    AsyncResponseWrapper<ODataResponse> response = null;

    try {
      logger.debug("Requested: " + requestWrapper.getURI().toString());
      response = asyncRequest.execute();
    } catch (Exception e) {
      logger.error(e.getLocalizedMessage(), e);
      // handleException always throws, so the return below is reached only after execute()
      // succeeded and response is non-null.
      OperationUtil.handleException(e);
    }

    // Reads the whole raw response body into a String; callers parse it as JSON.
    return DynamicsUtils.getStringFromInputStream(response.getODataResponse().getRawResponse());
  }

  public static void handleException(Exception e) throws DynamicsException, UnauthorizedAccessException {
    // Logs the exception again, so an error coming through rawAsyncGetRequest is logged twice.
    logger.error(e.getMessage(), e);

    // Only an OData client error carrying an ODataError whose code is "401" becomes
    // UnauthorizedAccessException; every other failure, including a null ODataError, falls through
    // to DynamicsException.
    if (e instanceof ODataClientErrorException) {
      ODataError error = ((ODataClientErrorException) e).getODataError();
      if (error != null) {
        if (error.getCode().equals(STR_UNAUTHORIZED)) {
          // The server message is appended directly after "Unauthorized request" with no
          // separator.
          throw new UnauthorizedAccessException("Unauthorized request" + error.getMessage());
        }

      }
    }
    // Only the message is carried over; the original exception is not attached as a cause.
    throw new DynamicsException(e.getMessage());
  }

  /**
   * Appends one primitive property to the given list for each attribute, in the map's iteration
   * order, with the map key used as the property name.
   */
  public static void populateEntity(ClientObjectFactory objectFactory, List<ClientProperty> properties, Map<String, Object> attributes) {
    for(Map.Entry<String, Object> entry: attributes.entrySet()) {
      // Values of unsupported types come back as null, so such a property is added with a null
      // value rather than skipped.
      ClientPrimitiveValue val = getPrimitiveValue(objectFactory, entry.getValue());
      ClientProperty prop = objectFactory.newPrimitiveProperty(entry.getKey(), val);
      properties.add(prop);
    }
  }

  /**
   * Maps a Java value to the matching OData primitive type by runtime class: String to String,
   * Integer to Int32, Long to Int64, Float to Single, byte[] to Binary, Boolean, BigDecimal to
   * Decimal, Double. Any other type, and null, returns null.
   */
  public static ClientPrimitiveValue getPrimitiveValue(ClientObjectFactory objectFactory, Object value) {
    if(value instanceof String) {
      return objectFactory.newPrimitiveValueBuilder().buildString(value.toString());
    } else if(value instanceof Integer) {
      return objectFactory.newPrimitiveValueBuilder().buildInt32((Integer)value);
    } else if(value instanceof Long) {
      return objectFactory.newPrimitiveValueBuilder().buildInt64((Long)value);
    } else if(value instanceof Float) {
      return objectFactory.newPrimitiveValueBuilder().buildSingle((Float)value);
    } else if(value instanceof byte[]) {
      return objectFactory.newPrimitiveValueBuilder().buildBinary((byte[]) value);
    } else if(value instanceof Boolean) {
      return objectFactory.newPrimitiveValueBuilder().buildBoolean((Boolean)value);
    } else if(value instanceof BigDecimal) {
      return objectFactory.newPrimitiveValueBuilder().buildDecimal((BigDecimal)value);
    } else if(value instanceof Double) {
      return objectFactory.newPrimitiveValueBuilder().buildDouble((Double)value);
    }
    return null;
  }

  public static String parseEntityIdFromURI(String uri){
    // Returns the text between the first "(" and the first ")" in the string, e.g. "x(abc)y" gives
    // "abc". If either bracket is missing, or ")" comes first, substring throws
    // StringIndexOutOfBoundsException.
    return uri.substring(uri.indexOf(LEFT_BRACKET) + 1, uri.indexOf(RIGHT_BRACKET));
  }

  public static String getEntityIdHeaderValue(ODataResponse response) {
    // getHeader may return null when the header is absent, which becomes a null result below.
    Collection<String> headerCollection = response.getHeader(ENTITY_ID_HEADER);

    // Collection.toString wraps the values in square brackets, so the result looks like "[...]";
    // parseEntityIdFromURI only needs the brackets around the key inside.
    return headerCollection == null ? null : headerCollection.toString();
  }

  /**
   * Copies each DynamicsBulkItem into a Mule BulkItem in the same order, so item positions still
   * match the caller's payload list.
   */
  public static <T> BulkOperationResult<T> computeBulkOperationResult(DynamicsBulkResult<T> dynamicsResult) {

    BulkOperationResult.BulkOperationResultBuilder<T> builder = BulkOperationResult.builder();
    for (DynamicsBulkItem<T> dynamicsItem : dynamicsResult.getItems()) {
      builder.addItem(getBulkItemBuilder(dynamicsItem));
    }

    return builder.build();
  }

  private static <T> BulkItem.BulkItemBuilder<T> getBulkItemBuilder(DynamicsBulkItem<T> dynamicsItem) {

    BulkItem.BulkItemBuilder<T> bulkItemBuilder = BulkItem.builder();
    bulkItemBuilder.setSuccessful(dynamicsItem.isSuccessful());
    bulkItemBuilder.setPayload(dynamicsItem.getPayload());
    bulkItemBuilder.setStatusCode(dynamicsItem.getStatusCode());
    bulkItemBuilder.setRecordId(dynamicsItem.getId());
    bulkItemBuilder.setMessage(dynamicsItem.getMessage());

    // The exception is copied only when one is present; items without one leave it unset on the
    // Mule builder.
    if (dynamicsItem.getException() != null) {
      bulkItemBuilder.setException(dynamicsItem.getException());
    }

    return bulkItemBuilder;
  }

  public static ODataBatchableRequest createEntityForBatchRequest(ODataClient client, URI uri,
                                                                  Map<String, Object> entityAttributes) {
    ClientObjectFactory objectFactory = client.getObjectFactory();
    // A null type name creates an untyped entity; only the primitive properties from
    // entityAttributes are filled in.
    ClientEntity entity = objectFactory.newEntity(null);
    populateEntity(objectFactory, entity.getProperties(), entityAttributes);

    // Builds a create request that is not sent here; the caller adds it to a batch and the
    // response later reaches getBulkItem.
    return client.getCUDRequestFactory().getEntityCreateRequest(uri, entity);
  }

  public static DynamicsBulkResult<Map<String, Object>> getBulkOperationResultForTransaction(
      List<Map<String, Object>> attributesList, ODataBatchResponse response) {

    DynamicsBulkResult.BulkOperationResultBuilder<Map<String, Object>> builder =
        DynamicsBulkResult.builder();
    // Transactional layout: the batch body holds one item (a changeset) containing one response
    // per request.
    Iterator<ODataBatchResponseItem> iter = response.getBody();
    ODataBatchResponseItem responseEntity = null;

    ODataResponse oDataResponse = null;

    // Taken once, before the loop, because every payload's response comes from this same changeset
    // item, in payload order.
    responseEntity = iter.next();
    for (int i = 0; i < attributesList.size(); i++) {
      Map<String, Object> itemPayload = attributesList.get(i);
      try {
        // Only a successful next() updates oDataResponse; when next() fails, it still holds the
        // previous payload's response, or null for the first payload.
        oDataResponse = (ODataResponse) responseEntity.next();
        builder.addItem(getBulkItem(oDataResponse, itemPayload));
      } catch (Exception e) {
        logger.warn(e.getMessage(), e);
        // The failed payload gets an ErrorResponse built by processErrorFromServer from either the
        // batch status or the previous response.
        processErrorFromServer(response, builder, itemPayload, oDataResponse);
      }
    }

    return builder.build();
  }

  /**
   * Shared by the create and update builders. An item counts as successful only when it is not a
   * synthetic ErrorResponse and the OData-EntityId header is present.
   */
  public static <T> DynamicsBulkItem.BulkItemBuilder<T> getBulkItem(ODataResponse item, T payload) {
    String entityHeaderValue = getEntityIdHeaderValue(item);
    boolean isSuccessful = true;
    // A missing header gives null, which isBlank treats as blank, so a real response without the
    // header is also reported as failed.
    if (item instanceof ErrorResponse || StringUtils.isBlank(entityHeaderValue)) {
      isSuccessful = false;
    }

    DynamicsBulkItem.BulkItemBuilder<T> bulkItemBuilder = DynamicsBulkItem.builder();
    bulkItemBuilder.setSuccessful(isSuccessful);
    bulkItemBuilder.setPayload(payload);
    bulkItemBuilder.setStatusCode(String.valueOf(item.getStatusCode()));

    if (isSuccessful) {
      try {
        // The record id is the UUID parsed from between the brackets of the header value. If
        // parsing fails, the error is only logged and the item stays successful without a record
        // id.
        bulkItemBuilder.setRecordId(OperationUtil.getUUID(OperationUtil.parseEntityIdFromURI(entityHeaderValue)));
      } catch (Exception e) {
        logger.error(e.getMessage(), e);
      }
    } else {
      // Failed items carry the status message; successful ones carry a record id instead.
      bulkItemBuilder.setMessage(item.getStatusMessage());
    }
    return bulkItemBuilder;
  }

  /**
   * Builds the error item for a payload whose response could not be read.
   */
  public static <T> void processErrorFromServer(ODataBatchResponse entireBatch,
                                                DynamicsBulkResult.BulkOperationResultBuilder<T> builder, T itemPayload,
                                                ODataResponse lastOdataBatchResponse) {

    ODataResponse errorResponse;

    // If the whole batch did not return 200, or there is no earlier response to borrow, the
    // batch's own status is used. For example, a batch status of 400 gives the item 400 with the
    // batch message.
    if (entireBatch.getStatusCode() != 200 || lastOdataBatchResponse == null) {
      errorResponse = new ErrorResponse(entireBatch.getStatusCode(), entireBatch.getStatusMessage());
    } else {
      // Otherwise the status of the last response read is reused. Because the result is an
      // ErrorResponse, getBulkItem marks the item failed even when that status was a success code.
      errorResponse = new ErrorResponse(lastOdataBatchResponse.getStatusCode(),
                                        lastOdataBatchResponse.getStatusMessage());
    }
    builder.addItem(getBulkItem(errorResponse, itemPayload));

  }

  /**
   * Non-transactional layout: each request has its own batch item, so the outer iterator advances
   * once per payload.
   */
  public static DynamicsBulkResult<Map<String, Object>> getBulkOperationResult(List<Map<String, Object>> attributesList,
                                                                               ODataBatchResponse response) {

    DynamicsBulkResult.BulkOperationResultBuilder<Map<String, Object>> builder =
        DynamicsBulkResult.builder();
    Iterator<ODataBatchResponseItem> iter = response.getBody();
    ODataBatchResponseItem responseEntity = null;
    ODataResponse oDataResponse = null;
    for (int i = 0; i < attributesList.size(); i++) {
      Map<String, Object> itemPayload = attributesList.get(i);
      try {
        // When the batch holds fewer items than payloads, next() throws, and the remaining
        // payloads get the batch-level status in the catch below.
        responseEntity = iter.next();
        oDataResponse = (ODataResponse) responseEntity.next();
        builder.addItem(getBulkItem(oDataResponse, itemPayload));
      } catch (Exception e) {
        logger.warn(e.getMessage(), e);
        // Every payload that fails here gets the batch status and message, not a per-request one.
        oDataResponse = new ErrorResponse(response.getStatusCode(), response.getStatusMessage());
        builder.addItem(getBulkItem(oDataResponse, itemPayload));
      }
    }

    return builder.build();
  }

  public static DynamicsBulkResult<Map<String, Object>> getUpdateMultipleOperationResultForSingleTransaction(
      List<Map<String, Object>> attributesList, List<Map<String, Object>> rejectedRequests, ODataBatchResponse response) {

    // A null response means the caller sent no batch, which happens when validation rejected some
    // payloads and, in a single transaction, nothing is sent.
    boolean noResponse = response == null;

    DynamicsBulkResult.BulkOperationResultBuilder<Map<String, Object>> builder =
        DynamicsBulkResult.builder();

    ODataBatchResponseItem responseEntity = null;

    if (!noResponse) {
      Iterator<ODataBatchResponseItem> iter = response.getBody();
      // As with transactional create, every response comes from the one changeset item, in payload
      // order.
      responseEntity = iter.next();
    }

    ODataResponse oDataResponse = null;
    for (Map<String, Object> itemPayload : attributesList) {
      // Matching uses Map.equals, so a payload is found by content rather than identity.
      boolean isRejected = rejectedRequests.contains(itemPayload);
      if (isRejected) {
        oDataResponse =
            new ErrorResponse(400,
                              "This entity was rejected. Please check you provided the required fields.");
        builder.addItem(getBulkItem(oDataResponse, itemPayload));
        // Removing the matched entry means equal payloads repeated in attributesList are matched
        // only as many times as they were rejected. This also empties the caller's list.
        rejectedRequests.remove(itemPayload);
      } else if (noResponse) {
        oDataResponse =
            new ErrorResponse(400,
                              "Other requests were already rejected! No request was made to the server.");
        builder.addItem(getBulkItem(oDataResponse, itemPayload));
      } else {
        try {
          // oDataResponse may still hold the synthetic ErrorResponse from an earlier rejected
          // payload. If next() then fails, processErrorFromServer reuses that 400.
          oDataResponse = (ODataResponse) responseEntity.next();
          builder.addItem(getBulkItem(oDataResponse, itemPayload));
        } catch (Exception e) {
          logger.warn(e.getMessage(), e);
          processErrorFromServer(response, builder, itemPayload, oDataResponse);
        }
      }

    }

    return builder.build();
  }

  /**
   * Unlike the single-transaction variant, rejected payloads are reported but the others are still
   * matched to real responses.
   */
  public static DynamicsBulkResult<Map<String, Object>> getNonTransactionalUpdateResult(
      List<Map<String, Object>> attributesList, List<Map<String, Object>> rejectedRequests, ODataBatchResponse batchResponse) {

    ODataBatchResponseItem responseEntity;
    ODataResponse oDataResponse;

    DynamicsBulkResult.BulkOperationResultBuilder<Map<String, Object>> builder =
        DynamicsBulkResult.builder();

    Iterator<ODataBatchResponseItem> iter = batchResponse.getBody();

    // Rejected payloads have no request in the batch, so the iterator advances only for accepted
    // ones. The batch must contain their requests in the same order as attributesList.
    for (Map<String, Object> itemPayload : attributesList) {
      boolean isRejected = rejectedRequests.contains(itemPayload);

      if (isRejected) {
        oDataResponse = new ErrorResponse(400,
                                          "This entity was rejected for update. Please check you provided all the requiered fields.");
        builder.addItem(getBulkItem(oDataResponse, itemPayload));
        rejectedRequests.remove(itemPayload);
      } else {
        try {
          // Each accepted payload reads its own batch item and that item's first response.
          responseEntity = iter.next();
          oDataResponse = (ODataResponse) responseEntity.next();
          builder.addItem(getBulkItem(oDataResponse, itemPayload));
        } catch (Exception e) {
          logger.warn(e.getMessage(), e);
          oDataResponse = new ErrorResponse(batchResponse.getStatusCode(), batchResponse.getStatusMessage());
          builder.addItem(getBulkItem(oDataResponse, itemPayload));
        }
      }
    }

    return builder.build();
  }

  /**
   * Returns the payloads that cannot be sent; an empty list means every payload passed. The input
   * list is not changed.
   */
  public static List<Map<String, Object>> validateAttributesListForSingleTransaction(List<Map<String, Object>> entitiesForUpdate) {

    List<Map<String, Object>> rejectedRequests = new LinkedList<>();

    for (Map<String, Object> entityAttributes : entitiesForUpdate) {
      try {
        // The checks below throw for a blank or missing entityId, a non-String entityId,
        // attributes that are missing or not a Map, and an entityId that UUID.fromString cannot
        // parse.
        String entityId = extractEntityId(entityAttributes);
        validateAttributes(entityAttributes, Map.class);
        //If the entity ID is not a UUID we throw an exception.
        UUID.fromString(entityId);
      } catch (Exception e) {
        // Failures are logged at debug only; the caller learns of them through the returned list.
        logger.debug(e.getMessage(), e);
        rejectedRequests.add(entityAttributes);
      }
    }

    return rejectedRequests;
  }

  /**
   * Returns the "attributes" entry cast to the requested class. A missing or null entry, and a
   * value of another type, both become DynamicsException.
   */
  public static <T> T validateAttributes(Map<String, Object> entityDetails, Class<T> clazz) throws DynamicsException {
    try {
      // Class.cast lets null through, hence the separate null check next.
      T attributes = clazz.cast(entityDetails.get(CUSTOM_ATTRIBUTES_KEY));
      if (attributes == null) {
        throw new DynamicsException("You must provide the attributes for this request.");
      }
      return attributes;
    } catch (ClassCastException e) {
      throw new DynamicsException(e);
    }
  }

  public static String extractEntityId(Map<String, Object> attributes) throws DynamicsException {
    // A non-String value under "entityId" throws ClassCastException here rather than
    // DynamicsException.
    String entityId = (String) attributes.get(OperationUtil.CUSTOM_ENTITY_KEY);
    if (StringUtils.isNotBlank(entityId)) {
      return entityId;
    } else {
      throw new DynamicsException("You must provide the entityId for this entity to be updated.");
    }
  }

  public static ODataBatchableRequest deleteEntityForBatchRequest(ODataClient oDataClient, String apiEndpoint,
                                                                  String entitySetName, String entityId)
      throws DynamicsException {

    // Builds apiEndpoint/entitySetName(id) through Olingo's URI builder, with the key passed as a
    // UUID.
    URI uri =
        oDataClient.newURIBuilder(apiEndpoint)
            .appendEntitySetSegment(entitySetName)
            .appendKeySegment(getUUID(entityId))
            .build();

    // Builds the delete request without sending it; the caller adds it to a batch.
    return oDataClient.getCUDRequestFactory().getDeleteRequest(uri);
  }

  /**
   * Returns the ids that UUID.fromString rejects, including null, in input order; duplicates
   * appear as often as they occur.
   */
  public static List<String> validateDeleteListForSingleTransaction(List<String> ids) {

    List<String> rejectedRequests = new LinkedList<>();

    for (String entityId : ids) {
      try {
        //If the ID is not a UUID we throw an exception.
        UUID.fromString(entityId);
      } catch (Exception e) {
        logger.debug(e.getLocalizedMessage(), e);
        rejectedRequests.add(entityId);
      }
    }

    return rejectedRequests;
  }

  /**
   * Same pairing scheme as the single-transaction update builder, but for delete ids and with
   * delete success rules.
   */
  public static DynamicsBulkResult<String> getDeleteMultipleOperationResultForSingleTransaction(List<String> ids,
                                                                                                List<String> rejectedRequests,
                                                                                                ODataBatchResponse response) {

    boolean noResponse = response == null;

    DynamicsBulkResult.BulkOperationResultBuilder<String> builder =
        DynamicsBulkResult.builder();

    ODataBatchResponseItem responseEntity = null;

    if (!noResponse) {
      Iterator<ODataBatchResponseItem> iter = response.getBody();
      // All delete responses are read from the single changeset item, one per accepted id, in
      // order.
      responseEntity = iter.next();
    }

    for (int i = 0; i < ids.size(); i++) {
      ODataResponse oDataResponse = null;
      String itemPayload = ids.get(i);
      // String.equals is used, so an id repeated in the list is matched against repeated
      // rejections one at a time through the remove below.
      boolean isRejected = rejectedRequests.contains(itemPayload);
      if (isRejected) {
        oDataResponse =
            new ErrorResponse(400,
                              "The ID for this request was rejected. The ID must have the UUID format.");
        builder.addItem(getBulkItemForDelete(oDataResponse, itemPayload));
        rejectedRequests.remove(itemPayload);
      } else if (noResponse) {
        oDataResponse =
            new ErrorResponse(400,
                              "Some delete requests were rejected because the ID was missing or not well formatted.");
        builder.addItem(getBulkItemForDelete(oDataResponse, itemPayload));
      } else {
        try {
          // A fresh local oDataResponse means a failed next() always passes null to
          // processErrorFromServer, which then uses the batch status.
          oDataResponse = (ODataResponse) responseEntity.next();
          builder.addItem(getBulkItemForDelete(oDataResponse, itemPayload));
        } catch (Exception e) {
          logger.warn(e.getMessage(), e);
          processErrorFromServer(response, builder, itemPayload, oDataResponse);
        }
      }

    }

    return builder.build();
  }

  /**
   * For delete, success means exactly status 204 (No Content); any other code, including 200,
   * counts as failure.
   */
  private static DynamicsBulkItem.BulkItemBuilder<String> getBulkItemForDelete(ODataResponse item, String payload) {

    boolean isSuccesful = (item.getStatusCode() == 204);
    DynamicsBulkItem.BulkItemBuilder<String> bulkItemBuilder = DynamicsBulkItem.builder();

    bulkItemBuilder.setSuccessful(isSuccesful);
    bulkItemBuilder.setPayload(payload);
    bulkItemBuilder.setStatusCode(String.valueOf(item.getStatusCode()));

    if (isSuccesful) {
      try {
        // The record id is the payload id itself, since a delete response has no entity header. A
        // parse failure is only logged.
        bulkItemBuilder.setRecordId(getUUID(payload));
      } catch (Exception e) {
        logger.error(e.getMessage(), e);
      }
    } else {
      bulkItemBuilder.setMessage(item.getStatusMessage());
    }

    return bulkItemBuilder;
  }

  /**
   * Rejected ids take no slot in the batch; the iterator advances only for accepted ids, which
   * must appear in the batch in list order.
   */
  public static DynamicsBulkResult<String> getDeleteMultipleOperationResultForNotSingleTransaction(List<String> ids,
                                                                                                   List<String> rejectedRequests,
                                                                                                   ODataBatchResponse batchResponse) {

    DynamicsBulkResult.BulkOperationResultBuilder<String> builder =
        DynamicsBulkResult.builder();

    Iterator<ODataBatchResponseItem> iter = batchResponse.getBody();

    for (int i = 0; i < ids.size(); i++) {
      String itemPayload = ids.get(i);
      boolean isRejected = rejectedRequests.contains(itemPayload);

      if (isRejected) {
        ODataResponse oDataResponse =
            new ErrorResponse(400,
                              "The ID for this request was rejected. The ID must have the UUID format.");
        builder.addItem(getBulkItemForDelete(oDataResponse, itemPayload));
        rejectedRequests.remove(itemPayload);
      } else {
        try {
          // A missing batch item, or a batch item with no response, throws here, and the id gets
          // the batch's own status in the catch.
          ODataBatchResponseItem responseEntity = iter.next();
          ODataResponse oDataResponse = (ODataResponse) responseEntity.next();
          builder.addItem(getBulkItemForDelete(oDataResponse, itemPayload));
        } catch (Exception e) {
          logger.warn(e.getMessage(), e);
          // Reported through getBulkItemForDelete, so it counts as success only if the batch
          // status itself is 204.
          ODataResponse oDataResponse = new ErrorResponse(batchResponse.getStatusCode(), batchResponse.getStatusMessage());
          builder.addItem(getBulkItemForDelete(oDataResponse, itemPayload));
        }
      }
    }

    return builder.build();
  }

  /**
   * This method creates a UUID object from a String. This method validates if the id String is a UUID.
   *
   * @param uuid a String representing a UUID.
   * @return the UUID object.
   */
  public static UUID getUUID(String uuid) throws DynamicsException {
    try {
      // Any parse failure, including a null argument, becomes DynamicsException with a generic
      // message and the original as cause.
      return UUID.fromString(uuid);
    } catch (Exception e) {
      throw new DynamicsException("Please provide a valid entity id", e);
    }
  }

  /**
   * This method creates an URI object from a String.
   *
   * @param stringURI The String representing a URI (Uniform Resource Identifier).
   * @return the URI object.
   */
  public static URI getURI(String stringURI) throws DynamicsException {
    try {
      URL url = new URL(stringURI);
      // Only protocol, authority (host and port), path and query are carried into the new URI; a
      // fragment in the input is not kept. The multi-argument constructor quotes characters that
      // are illegal in a URI, e.g. a space becomes "%20".
      return new URI(url.getProtocol(), url.getAuthority(), url.getPath(), url.getQuery(), null);
    } catch (Exception e) {
      // Both URL and URI errors are wrapped, with the rejected input included in the message.
      throw new DynamicsException("Failed to parse this input: " + stringURI, e);
    }
  }


  /**
   * This method validates that if the call to the API is a bounded action, both boundedEntityType
   * and boundedEntityId inputs must be provided.
   *
   * @param boundedEntityType the type of the entity the action will be bound to.
   * @param boundedEntityId the Identifier of the entity the action will be bound to.
   * @return a boolean which indicates if the action is bound to an entity or not or if an exception should be thrown.
   * @throws DynamicsException if the validation fails an exception is thrown.
   */
  public static boolean validateBoundedAction(String boundedEntityType, String boundedEntityId) throws DynamicsException {
    // Both present returns true, both empty returns false, and exactly one present throws. For
    // example, type "foo" with an empty id throws.
    boolean isBounded = false;
    boolean isboundedEntityTypePresent = !StringUtils.isEmpty(boundedEntityType);
    boolean isboundedEntityIdPresend = !StringUtils.isEmpty(boundedEntityId);
    // isEmpty treats only null and "" as missing, so a value of spaces counts as present.
    boolean isBoundedEntityTypeMissing = !isboundedEntityTypePresent && isboundedEntityIdPresend;
    boolean isBoundedEntityIdMissing = isboundedEntityTypePresent && !isboundedEntityIdPresend;

    if (isboundedEntityTypePresent && isboundedEntityIdPresend) {
      isBounded = true;
    } else if (isBoundedEntityTypeMissing || isBoundedEntityIdMissing) {
      throw new DynamicsException("If the action is bounded, both Bounded Entity Type and Entity Id must be provided.");
    }

    return isBounded;
  }

  /**
   * This method adds the request message headers.
   *
   * @param httpMessage the Http message where headers will be added.
   * @param additionalHeaders the headers where to extract the header info.
   * @param accessToken the access token for the request.
   */
  public static void addHeaders(HttpMessage httpMessage, Map<String, String> additionalHeaders, String accessToken) {
    // Each default is added only when additionalHeaders has no key with exactly that spelling. The
    // check is the map's own containsKey, so for a HashMap a differently cased key does not
    // suppress the default.
    if (!additionalHeaders.containsKey(HttpHeaders.AUTHORIZATION)) {
      httpMessage.addHeader(HttpHeaders.AUTHORIZATION, "Bearer " + accessToken);
    }

    if (!additionalHeaders.containsKey(HttpHeaders.ACCEPT)) {
      // The same JSON media type is used as the default for both Accept and Content-Type.
      httpMessage.addHeader(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON.toString());
    }

    if (!additionalHeaders.containsKey(HttpHeaders.CONTENT_TYPE)) {
      httpMessage.addHeader(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON.toString());
    }

    // Caller headers are added after the defaults and with addHeader, which appends rather than
    // replaces.
    for (Map.Entry<String, String> headerEntry : additionalHeaders.entrySet()) {
      httpMessage.addHeader(headerEntry.getKey(), headerEntry.getValue());
    }
  }

  /**
   * This method creates a map from a Header array.
   *
   * @param allHeaders Array of headers.
   * @return Map with the header key-values.
   */
  public static Map<String, String> getHeadersMap(Header[] allHeaders) {
    // A LinkedHashMap keeps the headers in array order.
    Map<String, String> headers = new LinkedHashMap<>();
    // A null array gives null rather than an empty map, so callers must check for null.
    if (allHeaders == null) {
      return null;
    }

    for (Header allHeader : allHeaders) {
      // A header name that appears more than once keeps only its last value, since put overwrites
      // the earlier one.
      headers.put(allHeader.getName(), allHeader.getValue());
    }

    return headers;
  }
}
