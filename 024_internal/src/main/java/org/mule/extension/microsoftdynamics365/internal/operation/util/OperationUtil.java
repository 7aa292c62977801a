/*
 * Helpers for the Dynamics 365 operations. They resolve an entity's set name from its logical name
 * through the connection and cache it. They turn plain attribute maps into Olingo client entities,
 * where lists become collections, maps inside lists become complex values and dates become
 * formatted strings, and they build create and delete requests for batches. Per-item batch
 * responses, either Olingo `ODataResponse` or OData v2 `BatchSingleResponse`, become
 * `DynamicsBulkItem` builders whose success hinges on an `OData-EntityId` header, and
 * `computeBulkOperationResult` maps a finished `DynamicsBulkResult` into Mule's
 * `BulkOperationResult`. The only shared state is the static set-name cache.
 */
package org.mule.extension.microsoftdynamics365.internal.operation.util;

import java.io.InputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.olingo.client.api.ODataClient;
import org.apache.olingo.client.api.communication.request.ODataBasicRequest;
import org.apache.olingo.client.api.communication.request.ODataBatchableRequest;
import org.apache.olingo.client.api.communication.response.ODataResponse;
import org.apache.olingo.client.api.domain.ClientCollectionValue;
import org.apache.olingo.client.api.domain.ClientComplexValue;
import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.domain.ClientObjectFactory;
import org.apache.olingo.client.api.domain.ClientPrimitiveValue;
import org.apache.olingo.client.api.domain.ClientProperty;
import org.apache.olingo.client.api.domain.ClientValue;
import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.odata2.api.client.batch.BatchSingleResponse;
import org.apache.olingo.odata2.api.commons.HttpStatusCodes;
import org.mule.extension.microsoftdynamics365.internal.connection.Dynamics365Connection;
import org.mule.extension.microsoftdynamics365.internal.connection.dto.DynamicsBulkItem;
import org.mule.extension.microsoftdynamics365.internal.connection.dto.DynamicsBulkResult;
import org.mule.extension.microsoftdynamics365.internal.connection.dto.ErrorResponse;
import org.mule.extension.microsoftdynamics365.internal.error.exception.LogicalNameNotFoundException;
import org.mule.extension.microsoftdynamics365.internal.error.exception.MissingKeyException;
import org.mule.extension.microsoftdynamics365.internal.operation.odata.DynamicsODataEntityCreateRequest;
import org.mule.runtime.api.bulk.BulkItem;
import org.mule.runtime.api.bulk.BulkOperationResult;
import org.mule.runtime.core.api.util.IOUtils;
import org.mule.runtime.http.api.HttpConstants;

/**
 * Utility class with methods that help organize reusable operations code.
 *
 */
public class OperationUtil {

  /**
   * Keys looked up in entity detail maps: `extractEntityId` reads this key and
   * `validateAttributes` reads `CUSTOM_ATTRIBUTES_KEY`.
   */
  public static final String CUSTOM_ENTITY_KEY = "entityId";
  public static final String CUSTOM_ATTRIBUTES_KEY = "attributes";
  /**
   * Field of the EntityDefinitions response that holds the entity set name.
   */
  private static final String ENTITY_SET_NAME = "EntitySetName";
  private static final String DATE_FORMAT_YYYY_MM_DD = "yyyy-MM-dd";
  /**
   * This pattern has no zone field, so the UTC offset is supplied by appending
   * `EDM_DATETIME_OFFSET_SUFFIX` after formatting in UTC.
   */
  private static final String DATETIME_FORMAT_YYYY_MM_DD_T_HH_MM_SS = "yyyy-MM-dd'T'HH:mm:ss";
  private static final String EDM_DATETIME_OFFSET_SUFFIX = "Z";

  private OperationUtil() {
  }

  /**
   * Keyed only by logical name and static, so a set name resolved through one connection is
   * returned for every other connection and thread; nothing in this class removes entries.
   */
  private static Map<String, String> entitySetNameByLogicalNameCache =
      new ConcurrentHashMap<>();

  /**
   * Returns the cached set name when present; otherwise it queries
   * `EntityDefinitions(LogicalName='<name>')/` through the connection and reads `EntitySetName`. A
   * null or empty value throws `LogicalNameNotFoundException` and caches nothing. Two threads that
   * miss at the same time both query, and each put stores its own result.
   */
  public static String getEntitySetNameByLogicalName(String entityLogicalName,
                                                     Dynamics365Connection connection) {

    String cacheValue = entitySetNameByLogicalNameCache.get(entityLogicalName);
    if (cacheValue != null) {
      return cacheValue;
    }

    // Only the field value is wrapped in Optional, and the cast to String throws
    // ClassCastException if the response holds another type there.
    String entitySetName =
        Optional.ofNullable(connection.get(String
                                               .format("EntityDefinitions(LogicalName='%s')/",
                                                       entityLogicalName))
                                .get(ENTITY_SET_NAME))
            .map(String.class::cast)
            .filter(StringUtils::isNotEmpty)
            .orElseThrow(() -> new LogicalNameNotFoundException(entityLogicalName));

    entitySetNameByLogicalNameCache.put(entityLogicalName, entitySetName);

    return entitySetName;

  }

  /**
   * Uses JSON without metadata plus IEEE754Compatible=true, which in OData JSON asks for Int64 and
   * Decimal values as strings. The content type also gets the charset, e.g. encoding "UTF-8" gives
   * `...;charset=UTF-8`.
   */
  public static <T extends ODataBasicRequest> void addHeadersToRequest(String encoding, T request) {
    ContentType contentType = ContentType
        .create(ContentType.JSON_NO_METADATA, "IEEE754Compatible", "true");
    String formatString = contentType.toContentTypeString();
    request.setAccept(formatString);
    request.setContentType(formatString + ";" + ContentType.PARAMETER_CHARSET + "=" + encoding);
  }

  public static ClientEntity getClientEntity(ClientObjectFactory objectFactory,
                                             Map<String, Object> attributes) {
    // The entity has no type name; a null or empty attribute map yields an entity with no
    // properties.
    final ClientEntity entity = objectFactory.newEntity(null);
    if (MapUtils.isEmpty(attributes)) {
      return entity;
    }
    // Each map entry becomes exactly one property, added in the map's iteration order.
    attributes.entrySet().forEach(entry -> entity.getProperties().add(getClientProperty(objectFactory, entry)));

    return entity;
  }

  private static ClientProperty getClientProperty(final ClientObjectFactory objectFactory,
                                                  final Map.Entry<String, Object> entry) {
    // Only List values become collection properties; any other value, a Map included, goes through
    // `getPrimitiveValue`.
    if (entry.getValue() instanceof List) {
      return getComplexProperty(objectFactory, entry.getKey(), (List<Object>) entry.getValue());
    } else {
      ClientPrimitiveValue value = getPrimitiveValue(objectFactory, entry.getValue());
      return objectFactory.newPrimitiveProperty(entry.getKey(), value);
    }
  }

  private static ClientProperty getComplexProperty(final ClientObjectFactory objectFactory,
                                                   final String name,
                                                   final List<Object> list) {
    ClientCollectionValue<ClientValue> clientCollectionValue =
        objectFactory.newCollectionValue(name);
    ClientProperty clientProperty = objectFactory.newCollectionProperty(name, clientCollectionValue);
    list.forEach(element -> {
      // Map elements become complex values whose entries recurse back through `getClientProperty`,
      // so lists and maps can nest to any depth; other elements are added as primitives.
      if (element instanceof Map) {
        Map<String, Object> map = (Map<String, Object>) element;
        clientCollectionValue.add(getComplexValue(objectFactory, map));
      } else {
        clientCollectionValue.add(getPrimitiveValue(objectFactory, element));
      }
    });
    return clientProperty;
  }

  private static ClientComplexValue getComplexValue(final ClientObjectFactory objectFactory,
                                                    final Map<String, Object> nestedEntityProperty) {
    ClientComplexValue clientComplexValue = objectFactory.newComplexValue(null);
    nestedEntityProperty.entrySet().forEach(nestedEntry -> {
      clientComplexValue.add(getClientProperty(objectFactory, nestedEntry));
    });

    return clientComplexValue;
  }

  private static ClientPrimitiveValue getPrimitiveValue(final ClientObjectFactory objectFactory,
                                                        final Object value) {
    // Values other than Date and GregorianCalendar, such as strings, numbers or null, are passed
    // to the builder unchanged.
    Object returnedValue = value;
    // Format all java.util.Date to string in yyyy-MM-dd format
    if (value instanceof Date) {
      // A new formatter is made on each call because SimpleDateFormat is not thread-safe; the time
      // of day is dropped and the day is taken in the JVM's default time zone.
      returnedValue = new SimpleDateFormat(DATE_FORMAT_YYYY_MM_DD).format(value);
    }
    // Format all java.util.GregorianCalendar to string in yyyy-MM-dd'T'HH:mm:ssZ format
    else if (value instanceof GregorianCalendar) {
      // The time is rendered in UTC and "Z" is appended as literal text.
      SimpleDateFormat dateTimeFormat = new SimpleDateFormat(DATETIME_FORMAT_YYYY_MM_DD_T_HH_MM_SS);
      // Formatting in UTC is what makes the appended "Z" correct; the result has whole seconds and
      // no fraction, e.g. `...T14:05:00Z`.
      dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      returnedValue = dateTimeFormat
          .format(((GregorianCalendar) value).getTime()) + EDM_DATETIME_OFFSET_SUFFIX;
    }
    return objectFactory.newPrimitiveValueBuilder()
        .setValue(returnedValue)
        .build();
  }

  /**
   * Returns the text between the first "(" and the first ")", e.g. `.../accounts(abc)` gives
   * "abc". With no "(" the start falls to 0, and with no ")" substring throws
   * StringIndexOutOfBoundsException.
   */
  public static String parseEntityIdFromURI(String uri) {
    return uri.substring(uri.indexOf("(") + 1, uri.indexOf(")"));
  }

  /**
   * A missing header yields null, which `getBulkItemBuilder` treats as a failed item.
   */
  public static String getEntityIdHeaderValue(ODataResponse response) {
    return Optional.ofNullable(response.getHeader("OData-EntityId"))
        .map(Object::toString)
        .orElse(null);
  }

  public static String getEntityIdHeaderValue(BatchSingleResponse response) {
    return Optional.ofNullable(response.getHeader("OData-EntityId"))
        .map(Object::toString)
        .orElse(null);
  }


  /**
   * Copies every Dynamics item field by field into a Mule bulk item, keeping the item order; the
   * exception is set only when one is present.
   */
  public static <T> BulkOperationResult<T> computeBulkOperationResult(DynamicsBulkResult<T> dynamicsResult) {
    BulkOperationResult.BulkOperationResultBuilder<T> builder = BulkOperationResult.builder();
    for (DynamicsBulkItem<T> dynamicsItem : dynamicsResult.getItems()) {
      BulkItem.BulkItemBuilder<T> bulkItemBuilder = BulkItem.builder();
      bulkItemBuilder.setSuccessful(dynamicsItem.isSuccessful());
      bulkItemBuilder.setPayload(dynamicsItem.getPayload());
      bulkItemBuilder.setStatusCode(dynamicsItem.getStatusCode());
      bulkItemBuilder.setRecordId(dynamicsItem.getId());
      bulkItemBuilder.setMessage(dynamicsItem.getMessage());
      if (dynamicsItem.getException() != null) {
        bulkItemBuilder.setException(dynamicsItem.getException());
      }
      builder.addItem(bulkItemBuilder);
    }
    return builder.build();
  }

  /**
   * Builds, but does not send, a create request that posts the converted entity to `uri` with the
   * JSON headers from `addHeadersToRequest`.
   */
  public static ODataBatchableRequest createEntityForBatchRequest(ODataClient client, URI uri,
                                                                  Map<String, Object> entityAttributes, String encoding) {
    ClientObjectFactory objectFactory = client.getObjectFactory();
    ClientEntity entity = OperationUtil.getClientEntity(objectFactory, entityAttributes);
    DynamicsODataEntityCreateRequest<?> request =
        new DynamicsODataEntityCreateRequest<>(client, uri, entity);
    addHeadersToRequest(encoding, request);
    return request;
  }

  /**
   * For status 400 or higher the raw response body, when present, is read into the exception text;
   * the status message becomes the item's message. A status below 400 without the entity header is
   * still recorded as a failure.
   */
  public static <T> DynamicsBulkItem.BulkItemBuilder<T> getBulkItem(ODataResponse item, T payload) {
    String entityHeaderValue = OperationUtil.getEntityIdHeaderValue(item);
    String message = item.getStatusMessage();
    String statusCode = String.valueOf(item.getStatusCode());
    String exceptionMessage = null;

    if (Integer.parseInt(statusCode) >= HttpConstants.HttpStatus.BAD_REQUEST
        .getStatusCode()) {
      InputStream odataRawResponse = item.getRawResponse();
      if (odataRawResponse != null) {
        // read the error body
        exceptionMessage = IOUtils.toString(odataRawResponse);
      }
    }

    return  getBulkItemBuilder(item, payload, entityHeaderValue, message, statusCode, exceptionMessage);
  }

  /**
   * `item` is typed Object so both response kinds can share this path. Success requires that the
   * item is not an `ErrorResponse` and that the entity header is non-blank, and the exception is
   * attached from `exceptionMessage` independently of that flag.
   */
  private static <T> DynamicsBulkItem.BulkItemBuilder<T> getBulkItemBuilder(Object item, T payload,
                                                                            String entityHeaderValue, String message,
                                                                            String statusCode,
                                                                            String exceptionMessage) {
    boolean isSuccessful = true;
    if (item instanceof ErrorResponse || org.apache.commons.lang3.StringUtils.isBlank(entityHeaderValue)) {
      isSuccessful = false;
    }

    DynamicsBulkItem.BulkItemBuilder<T> bulkItemBuilder = DynamicsBulkItem.builder();
    bulkItemBuilder.setSuccessful(isSuccessful);
    bulkItemBuilder.setPayload(payload);
    bulkItemBuilder.setStatusCode(statusCode);
    if (!org.mule.runtime.core.api.util.StringUtils.isEmpty(exceptionMessage)) {
      bulkItemBuilder.setException(new Exception(exceptionMessage));
    }

    if (isSuccessful) {
      // the entity id is the key between the parentheses of the entity URI
      bulkItemBuilder.setRecordId(UUID.fromString(parseEntityIdFromURI(entityHeaderValue)));
    } else {
      // Only failed items carry the message; successful ones carry the record id instead.
      bulkItemBuilder.setMessage(message);
    }
    return bulkItemBuilder;
  }

  /**
   * The v2 status is already a string and is parsed here, so a non-numeric status throws
   * NumberFormatException. The body serves as the message and, from 400 upward, also as the
   * exception text.
   */
  public static <T> DynamicsBulkItem.BulkItemBuilder<T> getBulkItem(BatchSingleResponse item, T payload) {
    String entityHeaderValue = OperationUtil.getEntityIdHeaderValue(item);
    String message = item.getBody();
    String statusCode = item.getStatusCode();
    String exceptionMessage = null;

    if (Integer.parseInt(statusCode) >= HttpConstants.HttpStatus.BAD_REQUEST
        .getStatusCode()) {
      exceptionMessage = message;
    }

    return  getBulkItemBuilder(item, payload, entityHeaderValue, message, statusCode, exceptionMessage);
  }

  /**
   * Builds the item for a payload that got no response: failed, status 400, with the same "Request
   * UNPROCESSED" text as message and exception.
   */
  public static <T> DynamicsBulkItem.BulkItemBuilder<T> getDefaultBulkItem(T payload) {
    String unprocessedErrorMsg = "Request UNPROCESSED";
    DynamicsBulkItem.BulkItemBuilder<T> bulkItemBuilder = DynamicsBulkItem.builder();
    bulkItemBuilder.setSuccessful(false);
    bulkItemBuilder.setPayload(payload);
    bulkItemBuilder.setStatusCode(String.valueOf(HttpStatusCodes.BAD_REQUEST.getStatusCode()));
    bulkItemBuilder.setMessage(unprocessedErrorMsg);
    bulkItemBuilder.setException(new Exception(unprocessedErrorMsg));
    return bulkItemBuilder;
  }

  /**
   * Returns the "attributes" entry cast to `clazz`; a missing or null entry throws
   * MissingKeyException, and an entry of another type throws ClassCastException.
   */
  public static <T> T validateAttributes(Map<String, Object> entityDetails, Class<T> clazz) {
    return Optional.ofNullable(entityDetails.get(OperationUtil.CUSTOM_ATTRIBUTES_KEY))
        .map(clazz::cast)
        .orElseThrow(() -> new MissingKeyException(CUSTOM_ATTRIBUTES_KEY));
  }

  /**
   * The "entityId" entry must be a non-blank String, otherwise MissingKeyException is thrown.
   */
  public static String extractEntityId(Map<String, Object> attributes) {
    return Optional.ofNullable(attributes.get(CUSTOM_ENTITY_KEY))
        .map(String.class::cast)
        .filter(StringUtils::isNotBlank)
        .orElseThrow(() -> new MissingKeyException(CUSTOM_ENTITY_KEY));
  }

  /**
   * Builds, but does not send, a DELETE for `apiEndpoint/entitySetName(key)`; `entityId` must
   * parse as a UUID or IllegalArgumentException is thrown before any request exists.
   */
  public static ODataBatchableRequest deleteEntityForBatchRequest(ODataClient oDataClient,
                                                                  String apiEndpoint, String entitySetName,
                                                                  String entityId) {
    return oDataClient.getCUDRequestFactory()
        .getDeleteRequest(oDataClient.newURIBuilder(apiEndpoint)
            .appendEntitySetSegment(entitySetName)
            .appendKeySegment(UUID.fromString(entityId))
            .build());
  }

}
