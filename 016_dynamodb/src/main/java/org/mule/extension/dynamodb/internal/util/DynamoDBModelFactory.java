/*
 * Converts between the connector's own DynamoDB model classes and the AWS SDK model classes, in
 * both directions. The unwrap helpers turn connector input into SDK request objects, and the wrap
 * helpers turn SDK results back into connector types. Operation-level wrappers package their
 * payload in a Mule Result whose attributes hold the request ID from the SDK response metadata.
 * Conversion is partly written by hand and partly delegated to one shared Dozer mapper. Nested
 * attribute values recurse through paired map and list helpers. Many helpers pass null through as
 * null, but the stream-related wrappers return empty objects or lists instead.
 */
package org.mule.extension.dynamodb.internal.util;

import com.amazonaws.AmazonWebServiceResult;
import com.amazonaws.ResponseMetadata;
import com.amazonaws.services.dynamodbv2.model.CreateTableResult;
import com.amazonaws.services.dynamodbv2.model.DeleteTableResult;
import com.amazonaws.services.dynamodbv2.model.DescribeTableResult;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;
import com.amazonaws.services.dynamodbv2.model.UpdateTableResult;
import com.github.dozermapper.core.Mapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.mule.extension.dynamodb.api.attributes.RequestIDAttribute;
import org.mule.extension.dynamodb.api.model.AttributeValue;
import org.mule.extension.dynamodb.api.model.AttributeValueUpdate;
import org.mule.extension.dynamodb.api.model.BatchGetItemResult;
import org.mule.extension.dynamodb.api.model.BatchWriteItemResult;
import org.mule.extension.dynamodb.api.model.Condition;
import org.mule.extension.dynamodb.api.model.ConsumedCapacity;
import org.mule.extension.dynamodb.api.model.CreateGlobalSecondaryIndexAction;
import org.mule.extension.dynamodb.api.model.DeleteItemResult;
import org.mule.extension.dynamodb.api.model.ExpectedAttributeValue;
import org.mule.extension.dynamodb.api.model.GetItemResult;
import org.mule.extension.dynamodb.api.model.GlobalSecondaryIndex;
import org.mule.extension.dynamodb.api.model.GlobalSecondaryIndexUpdate;
import org.mule.extension.dynamodb.api.model.Identity;
import org.mule.extension.dynamodb.api.model.ItemCollectionMetrics;
import org.mule.extension.dynamodb.api.model.KeySchemaElement;
import org.mule.extension.dynamodb.api.model.KeyType;
import org.mule.extension.dynamodb.api.model.KeysAndAttributes;
import org.mule.extension.dynamodb.api.model.ListTablesResult;
import org.mule.extension.dynamodb.api.model.LocalSecondaryIndex;
import org.mule.extension.dynamodb.api.model.OperationType;
import org.mule.extension.dynamodb.api.model.Projection;
import org.mule.extension.dynamodb.api.model.ProvisionedThroughputDescription;
import org.mule.extension.dynamodb.api.model.PutItemResult;
import org.mule.extension.dynamodb.api.model.QueryResult;
import org.mule.extension.dynamodb.api.model.Record;
import org.mule.extension.dynamodb.api.model.ScanResult;
import org.mule.extension.dynamodb.api.model.SequenceNumberRange;
import org.mule.extension.dynamodb.api.model.Shard;
import org.mule.extension.dynamodb.api.model.Stream;
import org.mule.extension.dynamodb.api.model.StreamDescription;
import org.mule.extension.dynamodb.api.model.StreamRecord;
import org.mule.extension.dynamodb.api.model.StreamStatus;
import org.mule.extension.dynamodb.api.model.StreamViewType;
import org.mule.extension.dynamodb.api.model.TableDescription;
import org.mule.extension.dynamodb.api.model.UpdateGlobalSecondaryIndexAction;
import org.mule.extension.dynamodb.api.model.UpdateItemResult;
import org.mule.extension.dynamodb.api.model.WriteRequest;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.extension.api.runtime.operation.Result;

/**
 * Final, with a private constructor, so it serves only as a holder for static conversion helpers
 * and carries no per-instance state.
 */
public final class DynamoDBModelFactory {

  /**
   * Single mapper shared by every static method. It handles types whose fields line up by name:
   * key schema elements, GSI update actions, list-tables, put-item, delete-item and batch-write
   * results, and the first pass of each table description.
   */
  private static final Mapper mapper = DozerBeanMapperSingletonWrapper.getInstance();

  /**
   * Blocks instantiation; every member is static.
   */
  private DynamoDBModelFactory() {}

  /**
   * Convenience overload that passes a null media type, leaving the builder's default in place.
   * getShardIterator is the one caller here that supplies a media type.
   */
  private static <T> Result<T, RequestIDAttribute> getResult(T payload,
                                                             AmazonWebServiceResult<ResponseMetadata> amazonWebServiceResult) {
    return getResult(payload, amazonWebServiceResult, null);
  }

  private static <T> Result<T, RequestIDAttribute> getResult(T payload,
                                                             AmazonWebServiceResult<ResponseMetadata> amazonWebServiceResult,
                                                             MediaType mediaType) {
    // Takes the request ID from the SDK result's response metadata, so every wrapped operation
    // result exposes it through RequestIDAttribute alongside the converted payload.
    return Result.<T, RequestIDAttribute>builder().mediaType(mediaType).output(payload)
        .attributes(new RequestIDAttribute(amazonWebServiceResult.getSdkResponseMetadata().getRequestId())).build();
  }

  // unwrap
  public static List<com.amazonaws.services.dynamodbv2.model.KeySchemaElement> unwrapKeySchemaElementList(Collection<KeySchemaElement> sourceKeySchemaElements) {
    // Null input gives null, so the SDK field stays unset, while an empty collection gives an
    // empty list. Each element is converted by the Dozer mapper, which matches fields by name.
    List<com.amazonaws.services.dynamodbv2.model.KeySchemaElement> keySchemaElements = null;
    if (sourceKeySchemaElements != null) {
      keySchemaElements = new ArrayList<>();
      for (KeySchemaElement keySchemaElement : sourceKeySchemaElements) {
        keySchemaElements.add(mapper.map(keySchemaElement,
                                         com.amazonaws.services.dynamodbv2.model.KeySchemaElement.class));
      }
      return keySchemaElements;
    }
    return keySchemaElements;
  }

  /**
   * Each element goes through unwrapGlobalSecondaryIndex, which returns null for a null element,
   * so a null entry in the input becomes a null entry in the output list.
   */
  public static List<com.amazonaws.services.dynamodbv2.model.GlobalSecondaryIndex> unwrapGlobalSecondaryIndexList(Collection<GlobalSecondaryIndex> sourceGlobalSecondaryIndices) {
    List<com.amazonaws.services.dynamodbv2.model.GlobalSecondaryIndex> globalSecondaryIndexes = null;
    if (sourceGlobalSecondaryIndices != null) {
      globalSecondaryIndexes = new ArrayList<>();
      for (GlobalSecondaryIndex globalSecondaryIndex : sourceGlobalSecondaryIndices) {
        globalSecondaryIndexes.add(unwrapGlobalSecondaryIndex(globalSecondaryIndex));
      }
      return globalSecondaryIndexes;
    }
    return globalSecondaryIndexes;
  }

  /**
   * Copies only the fields that are set, leaving any missing one at the SDK object's default. The
   * nested key schema, projection and throughput are converted by the sibling unwrap helpers.
   */
  public static com.amazonaws.services.dynamodbv2.model.GlobalSecondaryIndex unwrapGlobalSecondaryIndex(GlobalSecondaryIndex sourceGlobalSecondaryIndex) {
    com.amazonaws.services.dynamodbv2.model.GlobalSecondaryIndex globalSecondaryIndex = null;
    if (sourceGlobalSecondaryIndex != null) {
      globalSecondaryIndex = new com.amazonaws.services.dynamodbv2.model.GlobalSecondaryIndex();
      if (sourceGlobalSecondaryIndex.getIndexName() != null) {
        globalSecondaryIndex.setIndexName(sourceGlobalSecondaryIndex.getIndexName());
      }
      if (sourceGlobalSecondaryIndex.getKeySchema() != null) {
        globalSecondaryIndex.setKeySchema(unwrapKeySchemaElementList(sourceGlobalSecondaryIndex.getKeySchema()));
      }
      if (sourceGlobalSecondaryIndex.getProjection() != null) {
        globalSecondaryIndex.setProjection(unwrapProjection(sourceGlobalSecondaryIndex.getProjection()));
      }
      if (sourceGlobalSecondaryIndex.getProvisionedThroughput() != null) {
        globalSecondaryIndex.setProvisionedThroughput(unwrapProvisionedThroughput(sourceGlobalSecondaryIndex.getProvisionedThroughput()));
      }
    }
    return globalSecondaryIndex;
  }

  /**
   * Both capacity values are copied as given, with no defaulting or range check. Null input
   * returns null, so the SDK index or action carries no throughput.
   */
  public static com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput unwrapProvisionedThroughput(org.mule.extension.dynamodb.api.model.ProvisionedThroughput sourceProvisionedThroughput) {
    com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput provisionedThroughput = null;
    if (sourceProvisionedThroughput != null) {
      provisionedThroughput = new com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput();
      provisionedThroughput.setWriteCapacityUnits(sourceProvisionedThroughput.getWriteCapacityUnits());
      provisionedThroughput.setReadCapacityUnits(sourceProvisionedThroughput.getReadCapacityUnits());
      return provisionedThroughput;
    }
    return provisionedThroughput;
  }

  /**
   * Non-key attributes pass through unchanged, while the projection type is sent as the string
   * form of the connector's value.
   */
  public static com.amazonaws.services.dynamodbv2.model.Projection unwrapProjection(Projection sourceProjection) {
    com.amazonaws.services.dynamodbv2.model.Projection projection = null;
    if (sourceProjection != null) {
      projection = new com.amazonaws.services.dynamodbv2.model.Projection();
      projection.setNonKeyAttributes(sourceProjection.getNonKeyAttributes());
      // A projection type must be present, because toString() is called on it directly and nothing
      // checks it for null first.
      projection.setProjectionType(sourceProjection.getProjectionType().toString());
      return projection;
    }
    return projection;
  }

  public static List<com.amazonaws.services.dynamodbv2.model.LocalSecondaryIndex> unwrapLocalSecondaryIndexList(Collection<LocalSecondaryIndex> sourceLocalSecondaryIndices) {
    List<com.amazonaws.services.dynamodbv2.model.LocalSecondaryIndex> localSecondaryIndexes = null;
    if (sourceLocalSecondaryIndices != null) {
      localSecondaryIndexes = new ArrayList<>();
      for (LocalSecondaryIndex localSecondaryIndex : sourceLocalSecondaryIndices) {
        localSecondaryIndexes.add(unwrapLocalSecondaryIndex(localSecondaryIndex));
      }
      return localSecondaryIndexes;
    }
    return localSecondaryIndexes;
  }

  /**
   * Builds throughput from two separate optional numbers and returns null only when both are
   * absent. For example, (5, null) yields an object with read units 5 and write units left unset,
   * while (null, null) yields null so the request carries no throughput at all.
   */
  public static com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput getProvisionedThroughput(Long readCapacityUnits,
                                                                                                       Long writeCapacityUnits) {
    ProvisionedThroughput provisionedThroughput = null;
    if (readCapacityUnits != null || writeCapacityUnits != null) {
      provisionedThroughput = new ProvisionedThroughput();
      if (readCapacityUnits != null) {
        provisionedThroughput.setReadCapacityUnits(readCapacityUnits);
      }
      if (writeCapacityUnits != null) {
        provisionedThroughput.setWriteCapacityUnits(writeCapacityUnits);
      }
    }
    return provisionedThroughput;
  }

  /**
   * Same pattern as unwrapGlobalSecondaryIndex, except that no provisioned throughput is copied.
   * Fields that are not set stay at the SDK default.
   */
  public static com.amazonaws.services.dynamodbv2.model.LocalSecondaryIndex unwrapLocalSecondaryIndex(LocalSecondaryIndex sourceLocalSecondaryIndex) {
    com.amazonaws.services.dynamodbv2.model.LocalSecondaryIndex localSecondaryIndex = null;
    if (sourceLocalSecondaryIndex != null) {
      localSecondaryIndex = new com.amazonaws.services.dynamodbv2.model.LocalSecondaryIndex();
      if (sourceLocalSecondaryIndex.getIndexName() != null) {
        localSecondaryIndex.setIndexName(sourceLocalSecondaryIndex.getIndexName());
      }
      if (sourceLocalSecondaryIndex.getKeySchema() != null) {
        localSecondaryIndex.setKeySchema(unwrapKeySchemaElementList(sourceLocalSecondaryIndex.getKeySchema()));
      }
      if (sourceLocalSecondaryIndex.getProjection() != null) {
        localSecondaryIndex.setProjection(unwrapProjection(sourceLocalSecondaryIndex.getProjection()));
      }
    }
    return localSecondaryIndex;
  }

  /**
   * The specification is built only when a view type is given, so streamEnabled is ignored
   * otherwise. For example, (null, true) returns null, while (NEW_IMAGE, false) sends that view
   * type together with enabled=false.
   */
  public static com.amazonaws.services.dynamodbv2.model.StreamSpecification unwrapgetStreamSpecication(StreamViewType streamViewType,
                                                                                                        boolean streamEnabled) {
    com.amazonaws.services.dynamodbv2.model.StreamSpecification streamSpecification = null;
    if (streamViewType != null) {
      streamSpecification = new com.amazonaws.services.dynamodbv2.model.StreamSpecification();
      streamSpecification.setStreamViewType(streamViewType.toString());
      streamSpecification.setStreamEnabled(streamEnabled);
      return streamSpecification;
    }
    return streamSpecification;
  }

  /**
   * Converts the given global secondary index updates into their SDK counterparts.
   * 
   * @param sourceGlobalSecondaryIndexUpdates the updates to convert, may be null
   * @return the converted updates, or null if none were given
   */
  public static List<com.amazonaws.services.dynamodbv2.model.GlobalSecondaryIndexUpdate> unwrapGlobalSecondaryIndexUpdates(Collection<GlobalSecondaryIndexUpdate> sourceGlobalSecondaryIndexUpdates) {
    List<com.amazonaws.services.dynamodbv2.model.GlobalSecondaryIndexUpdate> globalSecondaryIndexUpdates = null;
    if (sourceGlobalSecondaryIndexUpdates != null) {
      globalSecondaryIndexUpdates = new ArrayList<>();
      // Each source update yields exactly one SDK update, and its create, update and delete parts
      // are filled in independently. Any combination that is present in the input is passed
      // through unchanged. The elements must not be null, since their getters are called directly.
      for (GlobalSecondaryIndexUpdate sourceGlobalSecondaryIndexUpdate : sourceGlobalSecondaryIndexUpdates) {
        com.amazonaws.services.dynamodbv2.model.GlobalSecondaryIndexUpdate globalSecondaryIndexUpdate = new com.amazonaws.services.dynamodbv2.model.GlobalSecondaryIndexUpdate();
        if (sourceGlobalSecondaryIndexUpdate.getCreate() != null) {
          globalSecondaryIndexUpdate.setCreate(unwrapCreateGlobalSecondaryAction(sourceGlobalSecondaryIndexUpdate.getCreate()));
        }
        if (sourceGlobalSecondaryIndexUpdate.getUpdate() != null) {
          globalSecondaryIndexUpdate.setUpdate(unwrapUpdateGlobalSecondaryAction(sourceGlobalSecondaryIndexUpdate.getUpdate()));
        }
        if (sourceGlobalSecondaryIndexUpdate.getDelete() != null) {
          // On the connector side, a delete is only an index name. It is wrapped here in the SDK's
          // delete action object.
          globalSecondaryIndexUpdate.setDelete(new com.amazonaws.services.dynamodbv2.model.DeleteGlobalSecondaryIndexAction()
              .withIndexName(sourceGlobalSecondaryIndexUpdate.getDelete()));
        }
        globalSecondaryIndexUpdates.add(globalSecondaryIndexUpdate);
      }
      return globalSecondaryIndexUpdates;
    }
    return globalSecondaryIndexUpdates;
  }

  /**
   * Unlike unwrapGlobalSecondaryIndex, this passes every field unconditionally. Each nested helper
   * returns null for null input, so a missing key schema, throughput or projection simply stays
   * null on the action.
   */
  public static com.amazonaws.services.dynamodbv2.model.CreateGlobalSecondaryIndexAction unwrapCreateGlobalSecondaryAction(CreateGlobalSecondaryIndexAction input) {
    com.amazonaws.services.dynamodbv2.model.CreateGlobalSecondaryIndexAction createGlobalSecondaryIndexAction = null;
    if (input != null) {
      createGlobalSecondaryIndexAction = new com.amazonaws.services.dynamodbv2.model.CreateGlobalSecondaryIndexAction()
          .withIndexName(input.getIndexName()).withKeySchema(unwrapKeySchemaElementList(input.getKeySchema()))
          .withProvisionedThroughput(unwrapProvisionedThroughput(input.getProvisionedThroughput()))
          .withProjection(unwrapProjection(input.getProjection()));
    }
    return createGlobalSecondaryIndexAction;

  }

  /**
   * Converts any name-to-value attribute map, not only keys: it also handles put and delete
   * payloads and nested M values. Null gives null and empty gives an empty map. The result is a
   * HashMap, so entry order is not kept.
   */
  public static Map<String, com.amazonaws.services.dynamodbv2.model.AttributeValue> unwrapKey(Map<String, AttributeValue> item) {
    Map<String, com.amazonaws.services.dynamodbv2.model.AttributeValue> toItem = null;
    if (item != null) {
      toItem = new HashMap<>();
      for (Map.Entry<String, AttributeValue> entry : item.entrySet()) {
        toItem.put(entry.getKey(), unWrapAttributeValue(entry.getValue()));
      }
    }
    return toItem;
  }

  /**
   * Converts L lists and condition value lists element by element, so a null element becomes a
   * null entry in the result. A null list returns null, which leaves the SDK field unset.
   */
  public static Collection<com.amazonaws.services.dynamodbv2.model.AttributeValue> unWrapAttributeValueList(List<AttributeValue> attributeValueList) {
    Collection<com.amazonaws.services.dynamodbv2.model.AttributeValue> awsAttributeValues = null;
    if (attributeValueList != null) {
      awsAttributeValues = new ArrayList<>();
      for (AttributeValue value : attributeValueList) {
        awsAttributeValues.add(unWrapAttributeValue(value));
      }
    }
    return awsAttributeValues;
  }

  /**
   * Copies every typed slot at once, so a value carrying several types passes all of them through.
   * L and M recurse through unWrapAttributeValueList and unwrapKey. For example, M {"a": {S: "x"}}
   * becomes an SDK value whose M holds "a" mapped to an SDK value with S "x".
   */
  public static com.amazonaws.services.dynamodbv2.model.AttributeValue unWrapAttributeValue(AttributeValue attributeValue) {
    com.amazonaws.services.dynamodbv2.model.AttributeValue toAttribute = null;
    if (attributeValue != null) {
      toAttribute = new com.amazonaws.services.dynamodbv2.model.AttributeValue().withB(attributeValue.getB())
          .withBOOL(attributeValue.getBool()).withBS(attributeValue.getBs())
          .withL(unWrapAttributeValueList(attributeValue.getL())).withM(unwrapKey(attributeValue.getM()))
          .withN(attributeValue.getN()).withNS(attributeValue.getNs()).withNULL(attributeValue.getNullvalue())
          .withS(attributeValue.getS()).withSS(attributeValue.getSs());
    }
    return toAttribute;
  }

  /**
   * The map is keyed by table name, and each table's keys and attributes are converted separately.
   * Null gives null.
   */
  public static Map<String, com.amazonaws.services.dynamodbv2.model.KeysAndAttributes> unwrapRequestItems(Map<String, KeysAndAttributes> sourcerequestItems) {
    Map<String, com.amazonaws.services.dynamodbv2.model.KeysAndAttributes> requestItems = null;
    if (sourcerequestItems != null) {
      requestItems = new HashMap<>();
      for (Map.Entry<String, KeysAndAttributes> entryItem : sourcerequestItems
          .entrySet()) {
        requestItems.put(entryItem.getKey(), unWrapKeysAndAttributes(entryItem.getValue()));
      }
    }
    return requestItems;
  }

  /**
   * Consistent read is always copied, while the other fields are copied only when set. The keys go
   * through unwrapGetListKeys, so any null key maps are dropped.
   */
  public static com.amazonaws.services.dynamodbv2.model.KeysAndAttributes unWrapKeysAndAttributes(KeysAndAttributes sourceKeysAndAttributes) {
    com.amazonaws.services.dynamodbv2.model.KeysAndAttributes keysAndAttributes = null;
    if (sourceKeysAndAttributes != null) {
      keysAndAttributes = new com.amazonaws.services.dynamodbv2.model.KeysAndAttributes();
      if (sourceKeysAndAttributes.getAttributesToGet() != null) {
        keysAndAttributes.setAttributesToGet(sourceKeysAndAttributes.getAttributesToGet());
      }
      keysAndAttributes.setConsistentRead(sourceKeysAndAttributes.isConsistentRead());
      if (sourceKeysAndAttributes.getExpressionAttributeNames() != null) {
        keysAndAttributes.setExpressionAttributeNames(sourceKeysAndAttributes.getExpressionAttributeNames());
      }
      if (sourceKeysAndAttributes.getKeys() != null) {
        keysAndAttributes.setKeys(unwrapGetListKeys(sourceKeysAndAttributes.getKeys()));
      }
      if (sourceKeysAndAttributes.getProjectionExpression() != null) {
        keysAndAttributes.setProjectionExpression(sourceKeysAndAttributes.getProjectionExpression());
      }
      return keysAndAttributes;
    }
    return keysAndAttributes;
  }

  /**
   * Null key maps are skipped rather than kept, so the output can be shorter than the input. For
   * example, [k1, null, k2] becomes a list of two converted maps.
   */
  public static List<Map<String, com.amazonaws.services.dynamodbv2.model.AttributeValue>> unwrapGetListKeys(List<Map<String, AttributeValue>> sourceListKeys) {
    List<Map<String, com.amazonaws.services.dynamodbv2.model.AttributeValue>> listKeys = null;
    if (sourceListKeys != null) {
      listKeys = new ArrayList<>();
      for (Map<String, AttributeValue> item : sourceListKeys) {
        if (item != null) {
          listKeys.add(unwrapKey(item));
        }
      }
      return listKeys;
    }
    return listKeys;
  }

  /**
   * Converts a map of attribute name to condition for key conditions or filters. Each value goes
   * through unwrapCondition, so a null condition becomes a null entry.
   */
  public static Map<String, com.amazonaws.services.dynamodbv2.model.Condition> unwrapKeyConditionsorFilters(Map<String, Condition> sourceKeyConditionsorQueryFilter) {
    Map<String, com.amazonaws.services.dynamodbv2.model.Condition> stringConditionMap = null;
    if (sourceKeyConditionsorQueryFilter != null) {
      stringConditionMap = new HashMap<>();
      for (Map.Entry<String, Condition> entryItem : sourceKeyConditionsorQueryFilter.entrySet()) {
        stringConditionMap.put(entryItem.getKey(), unwrapCondition(entryItem.getValue()));
      }
      return stringConditionMap;
    }
    return stringConditionMap;
  }

  /**
   * The comparison operator is required, because toString() is applied to it directly. A null
   * value list stays null on the SDK condition.
   */
  public static com.amazonaws.services.dynamodbv2.model.Condition unwrapCondition(Condition sourceCondition) {
    com.amazonaws.services.dynamodbv2.model.Condition condition = null;
    if (sourceCondition != null) {
      condition = new com.amazonaws.services.dynamodbv2.model.Condition();
      condition.setAttributeValueList(unWrapAttributeValueList(sourceCondition.getAttributeValueList()));
      condition.setComparisonOperator(sourceCondition.getComparisonOperator().toString());
      return condition;
    }
    return condition;
  }

  // wrap

  public static Result<GetItemResult, RequestIDAttribute> wrap(com.amazonaws.services.dynamodbv2.model.GetItemResult sourcegetItemResult) {
    // The item map and consumed capacity are converted by hand rather than by Dozer. When no item
    // is found the SDK item is null, and the wrapped item is null too.
    GetItemResult getItemResult = new GetItemResult(wrapStringAttributeValueMap(sourcegetItemResult.getItem()),
                                                    wrapConsumeCapacity(sourcegetItemResult.getConsumedCapacity()));
    return getResult(getItemResult, sourcegetItemResult);
  }

  public static com.amazonaws.services.dynamodbv2.model.UpdateGlobalSecondaryIndexAction unwrapUpdateGlobalSecondaryAction(UpdateGlobalSecondaryIndexAction sourceUpdateGlobalSecondaryIndexAction) {
    // Delegated entirely to Dozer, so the connector action must expose fields whose names match
    // the SDK action for them to be copied.
    return mapper.map(sourceUpdateGlobalSecondaryIndexAction,
                      com.amazonaws.services.dynamodbv2.model.UpdateGlobalSecondaryIndexAction.class);
  }

  public static Result<TableDescription, RequestIDAttribute> wrapCreateTable(CreateTableResult source) {
    // First pass: Dozer maps the whole table description.
    TableDescription input = mapper.map(source.getTableDescription(), TableDescription.class);
    // Second pass: the description is rebuilt from the Dozer copy, but the creation time and the
    // throughput dates are taken from the SDK object and converted with DateUtils.toLocalDateTime.
    // Every other field comes from the mapped copy.
    TableDescription result = new TableDescription(input.getAttributeDefinitions(), input.getTableName(), input.getKeySchema(),
                                                   input.getTableStatus(),
                                                   DateUtils.toLocalDateTime(source.getTableDescription().getCreationDateTime()),
                                                   getProvisionedThroughputwithLocalDate(input
                                                       .getProvisionedThroughput(),
                                                                                         source.getTableDescription()
                                                                                             .getProvisionedThroughput()),
                                                   input.getTableSizeBytes(), input.getItemCount(), input.getTableArn(), input
                                                       .getLocalSecondaryIndexes(),
                                                   input.getGlobalSecondaryIndexes(), input.getStreamSpecification(), input
                                                       .getLatestStreamLabel(),
                                                   input.getLatestStreamArn());
    return getResult(result, source);
  }


  public static ProvisionedThroughputDescription getProvisionedThroughputwithLocalDate(ProvisionedThroughputDescription targetProvisionedThroughputDescription,
                                                                                       com.amazonaws.services.dynamodbv2.model.ProvisionedThroughputDescription sourceProvisionedThroughput) {

    // Combines two sources: the decrease and increase timestamps are converted from the SDK
    // description, while the decrease count and capacity units come from the Dozer-mapped
    // description. Both arguments must be non-null, since their getters are called directly.
    return new ProvisionedThroughputDescription(DateUtils.toLocalDateTime(sourceProvisionedThroughput.getLastDecreaseDateTime()),
                                                DateUtils.toLocalDateTime(sourceProvisionedThroughput.getLastIncreaseDateTime()),
                                                targetProvisionedThroughputDescription.getNumberOfDecreasesToday(),
                                                targetProvisionedThroughputDescription.getReadCapacityUnits(),
                                                targetProvisionedThroughputDescription.getWriteCapacityUnits());
  }

  /**
   * Same two-pass rebuild as wrapCreateTable, applied to the description returned when a table is
   * deleted.
   */
  public static Result<TableDescription, RequestIDAttribute> wrapDeleteTable(DeleteTableResult source) {
    TableDescription input = mapper.map(source.getTableDescription(), TableDescription.class);
    TableDescription result = new TableDescription(input.getAttributeDefinitions(), input.getTableName(), input.getKeySchema(),
                                                   input.getTableStatus(),
                                                   DateUtils.toLocalDateTime(source.getTableDescription().getCreationDateTime()),
                                                   getProvisionedThroughputwithLocalDate(input
                                                       .getProvisionedThroughput(),
                                                                                         source.getTableDescription()
                                                                                             .getProvisionedThroughput()),
                                                   input.getTableSizeBytes(), input.getItemCount(), input.getTableArn(), input
                                                       .getLocalSecondaryIndexes(),
                                                   input.getGlobalSecondaryIndexes(), input.getStreamSpecification(), input
                                                       .getLatestStreamLabel(),
                                                   input.getLatestStreamArn());
    return getResult(result, source);
  }


  /**
   * Same two-pass rebuild, but the SDK describe result exposes the description through getTable()
   * rather than getTableDescription().
   */
  public static Result<TableDescription, RequestIDAttribute> wrapDescribeTable(DescribeTableResult source) {
    TableDescription input = mapper.map(source.getTable(), TableDescription.class);
    TableDescription result = new TableDescription(input.getAttributeDefinitions(), input.getTableName(), input.getKeySchema(),
                                                   input.getTableStatus(),
                                                   DateUtils.toLocalDateTime(source.getTable().getCreationDateTime()),
                                                   getProvisionedThroughputwithLocalDate(input.getProvisionedThroughput(),
                                                                                         source.getTable().getProvisionedThroughput()),
                                                   input.getTableSizeBytes(), input.getItemCount(), input.getTableArn(), input
                                                       .getLocalSecondaryIndexes(),
                                                   input.getGlobalSecondaryIndexes(), input.getStreamSpecification(), input
                                                       .getLatestStreamLabel(),
                                                   input.getLatestStreamArn());
    return getResult(result, source);
  }

  public static Result<ListTablesResult, RequestIDAttribute> wrap(com.amazonaws.services.dynamodbv2.model.ListTablesResult sourceListTablesResult) {
    // The list-tables result is mapped wholesale by Dozer. Only the request ID is added by hand.
    return getResult(mapper.map(sourceListTablesResult, ListTablesResult.class), sourceListTablesResult);
  }

  /**
   * Same two-pass rebuild as wrapCreateTable, applied to the description returned by an update.
   */
  public static Result<TableDescription, RequestIDAttribute> wrapUpdateTable(UpdateTableResult source) {
    TableDescription input = mapper.map(source.getTableDescription(), TableDescription.class);
    TableDescription result = new TableDescription(input.getAttributeDefinitions(), input.getTableName(), input.getKeySchema(),
                                                   input.getTableStatus(),
                                                   DateUtils.toLocalDateTime(source.getTableDescription().getCreationDateTime()),
                                                   getProvisionedThroughputwithLocalDate(input
                                                       .getProvisionedThroughput(), source
                                                           .getTableDescription().getProvisionedThroughput()),
                                                   input.getTableSizeBytes(), input.getItemCount(), input.getTableArn(), input
                                                       .getLocalSecondaryIndexes(),
                                                   input.getGlobalSecondaryIndexes(), input.getStreamSpecification(), input
                                                       .getLatestStreamLabel(),
                                                   input.getLatestStreamArn());
    return getResult(result, source);
  }

  public static Result<PutItemResult, RequestIDAttribute> wrap(com.amazonaws.services.dynamodbv2.model.PutItemResult sourceputItemResult) {
    // Mapped entirely by Dozer, so returned attributes and metrics rely on field names matching
    // the connector's class.
    PutItemResult result = mapper.map(sourceputItemResult, PutItemResult.class);
    return getResult(result, sourceputItemResult);
  }

  public static Result<DeleteItemResult, RequestIDAttribute> wrap(com.amazonaws.services.dynamodbv2.model.DeleteItemResult sourcedeleteItemResult) {
    // Mapped entirely by Dozer, the same way as the put-item result.
    DeleteItemResult result = mapper.map(sourcedeleteItemResult, DeleteItemResult.class);
    return getResult(result, sourcedeleteItemResult);
  }

  public static Result<BatchGetItemResult, RequestIDAttribute> wrap(com.amazonaws.services.dynamodbv2.model.BatchGetItemResult sourceBatchGetItemResult) {
    // The three parts are converted by separate helpers: responses per table, unprocessed keys per
    // table, and one consumed-capacity entry per table. Any part that is null in the SDK result
    // stays null.
    BatchGetItemResult batchGetItemResult = new BatchGetItemResult(wrapResponses(sourceBatchGetItemResult.getResponses()),
                                                                   wrapUnprocessedKeys(sourceBatchGetItemResult.getUnprocessedKeys()),
                                                                   wrapConsumedCapacityList(sourceBatchGetItemResult
                                                                       .getConsumedCapacity()));
    return getResult(batchGetItemResult, sourceBatchGetItemResult);
  }

  /**
   * Table name maps to SDK keys-and-attributes, which are turned back into connector form. This is
   * the reverse of unwrapRequestItems.
   */
  public static Map<String, KeysAndAttributes> wrapUnprocessedKeys(Map<String, com.amazonaws.services.dynamodbv2.model.KeysAndAttributes> sourceKeysAndAttributesMap) {
    Map<String, KeysAndAttributes> destKeysAndAttributesMap = null;
    if (sourceKeysAndAttributesMap != null) {
      destKeysAndAttributesMap = new HashMap<>();
      for (Map.Entry<String, com.amazonaws.services.dynamodbv2.model.KeysAndAttributes> sourceItem : sourceKeysAndAttributesMap
          .entrySet()) {
        destKeysAndAttributesMap.put(sourceItem.getKey(), wrapKeysandAttributes((sourceItem.getValue())));
      }
      return destKeysAndAttributesMap;
    }
    return destKeysAndAttributesMap;
  }

  /**
   * The constructor arguments are keys, attributes to get, consistent read, projection expression
   * and expression attribute names, in that order. The keys go through wrapItemsResult. Null input
   * returns null.
   */
  public static KeysAndAttributes wrapKeysandAttributes(com.amazonaws.services.dynamodbv2.model.KeysAndAttributes sourceKeysAndAttributes) {
    if (sourceKeysAndAttributes != null) {
      return new KeysAndAttributes(wrapItemsResult(sourceKeysAndAttributes.getKeys()), sourceKeysAndAttributes
          .getAttributesToGet(),
                                   sourceKeysAndAttributes.getConsistentRead(), sourceKeysAndAttributes
                                       .getProjectionExpression(),
                                   sourceKeysAndAttributes.getExpressionAttributeNames());
    }
    return null;
  }

  /**
   * Each table's list of item maps is converted through wrapItemsResult. Null gives null.
   */
  public static Map<String, List<Map<String, AttributeValue>>> wrapResponses(Map<String, List<Map<String, com.amazonaws.services.dynamodbv2.model.AttributeValue>>> sourceResponses) {
    Map<String, List<Map<String, AttributeValue>>> destResponses = null;
    if (sourceResponses != null) {
      destResponses = new HashMap<>();
      for (Map.Entry<String, List<Map<String, com.amazonaws.services.dynamodbv2.model.AttributeValue>>> sourceItem : sourceResponses
          .entrySet()) {
        destResponses.put(sourceItem.getKey(), wrapItemsResult(sourceItem.getValue()));
      }
      return destResponses;
    }
    return destResponses;
  }

  /**
   * Each entry goes through wrapConsumeCapacity, so a null element stays null. Null input gives
   * null.
   */
  public static List<ConsumedCapacity> wrapConsumedCapacityList(List<com.amazonaws.services.dynamodbv2.model.ConsumedCapacity> sourceconsumedCapacities) {
    List<ConsumedCapacity> consumedCapacities = null;
    if (sourceconsumedCapacities != null) {
      consumedCapacities = new ArrayList<>();
      for (com.amazonaws.services.dynamodbv2.model.ConsumedCapacity consumedCapacity : sourceconsumedCapacities) {
        consumedCapacities.add(wrapConsumeCapacity(consumedCapacity));
      }
      return consumedCapacities;
    }
    return consumedCapacities;
  }

  public static Result<QueryResult, RequestIDAttribute> wrap(com.amazonaws.services.dynamodbv2.model.QueryResult sourceQueryResult) {
    // Items, count, scanned count, last evaluated key and consumed capacity are copied. When there
    // are no more pages, the SDK's null last-evaluated key becomes a null map here.
    return getResult(new QueryResult(wrapItemsResult(sourceQueryResult.getItems()), sourceQueryResult.getCount(), sourceQueryResult
        .getScannedCount(),
                                     wrapStringAttributeValueMap(sourceQueryResult.getLastEvaluatedKey()),
                                     wrapConsumeCapacity(sourceQueryResult.getConsumedCapacity())),
                     sourceQueryResult);
  }

  public static Result<List<Map<String, AttributeValue>>, RequestIDAttribute> wrapPaginatedResult(com.amazonaws.services.dynamodbv2.model.QueryResult sourceQueryResult) {
    // Keeps only the items and drops the counts, paging key and capacity, but the request ID is
    // still attached.
    return getResult(wrapItemsResult(sourceQueryResult.getItems()), sourceQueryResult);
  }

  /**
   * Unlike unwrapGetListKeys, null item maps are kept here as null entries, because
   * wrapStringAttributeValueMap returns null for them. A null list gives null.
   */
  public static List<Map<String, AttributeValue>> wrapItemsResult(List<Map<String, com.amazonaws.services.dynamodbv2.model.AttributeValue>> sourceItems) {
    List<Map<String, AttributeValue>> resultItems = null;
    if (sourceItems != null) {
      resultItems = new ArrayList<>();
      for (Map<String, com.amazonaws.services.dynamodbv2.model.AttributeValue> attributeValueMap : sourceItems) {
        resultItems.add(wrapStringAttributeValueMap(attributeValueMap));
      }
      return resultItems;
    }
    return resultItems;
  }

  public static ConsumedCapacity wrapConsumeCapacity(com.amazonaws.services.dynamodbv2.model.ConsumedCapacity sourceConsumedCapacity) {
    if (sourceConsumedCapacity != null) {
      // The table name, the total capacity units and the per-index capacities are copied, and the
      // third constructor argument is always passed as null here.
      return new ConsumedCapacity(sourceConsumedCapacity.getTableName(), sourceConsumedCapacity.getCapacityUnits(),
                                  null, unwrapIndexes(sourceConsumedCapacity.getLocalSecondaryIndexes()),
                                  unwrapIndexes(sourceConsumedCapacity.getGlobalSecondaryIndexes()));
    }
    return null;
  }

  /**
   * Each index's Capacity object is reduced to its capacity units. For example, {"idx": Capacity
   * with 2.5 units} becomes {"idx": 2.5}. A null Capacity value becomes a null entry, and a null
   * map gives null.
   */
  public static Map<String, Double> unwrapIndexes(Map<String, com.amazonaws.services.dynamodbv2.model.Capacity> sourceIndexes) {
    Map<String, Double> mapIndexes = null;
    if (sourceIndexes != null) {
      mapIndexes = new HashMap<>();
      for (Map.Entry<String, com.amazonaws.services.dynamodbv2.model.Capacity> sourceItem : sourceIndexes.entrySet()) {
        mapIndexes.put(sourceItem.getKey(), unwrapCapacity(sourceItem.getValue()));
      }
    }
    return mapIndexes;
  }

  public static Double unwrapCapacity(com.amazonaws.services.dynamodbv2.model.Capacity sourceCapacity) {
    // Null-safe: it returns null both for a missing Capacity and for a Capacity whose units are
    // null.
    return Optional.ofNullable(sourceCapacity)
        .map(com.amazonaws.services.dynamodbv2.model.Capacity::getCapacityUnits)
        .orElse(null);
  }

  /**
   * This is the inverse of unwrapKey. Each value goes through wrapAttributeValueResult, which also
   * recurses into nested M and L values. Null gives null.
   */
  public static Map<String, AttributeValue> wrapStringAttributeValueMap(Map<String, com.amazonaws.services.dynamodbv2.model.AttributeValue> item) {
    Map<String, AttributeValue> toItem = null;
    if (item != null) {
      toItem = new HashMap<>();
      for (Map.Entry<String, com.amazonaws.services.dynamodbv2.model.AttributeValue> entry : item.entrySet()) {
        toItem.put(entry.getKey(), wrapAttributeValueResult(entry.getValue()));
      }
    }
    return toItem;
  }

  public static AttributeValue wrapAttributeValueResult(com.amazonaws.services.dynamodbv2.model.AttributeValue attributeValue) {
    if (attributeValue != null) {
      // The constructor order is S, N, B, SS, NS, BS, M, L, NULL, BOOL. M and L are converted
      // recursively, while the scalar and set slots are passed through unchanged.
      return new AttributeValue(attributeValue.getS(), attributeValue.getN(), attributeValue.getB(), attributeValue.getSS(),
                                attributeValue.getNS(), attributeValue.getBS(), wrapStringAttributeValueMap(attributeValue.getM()),
                                unWrapAttributeValueListResult(attributeValue.getL()), attributeValue.getNULL(),
                                attributeValue.getBOOL());
    }
    return null;
  }

  /**
   * Despite its name, this converts SDK values into connector values: each element goes through
   * wrapAttributeValueResult. Null gives null.
   */
  public static List<AttributeValue> unWrapAttributeValueListResult(List<com.amazonaws.services.dynamodbv2.model.AttributeValue> attributeValueList) {
    List<AttributeValue> attributeValues = null;
    if (attributeValueList != null) {
      attributeValues = new ArrayList<>();
      for (com.amazonaws.services.dynamodbv2.model.AttributeValue value : attributeValueList) {
        attributeValues.add(wrapAttributeValueResult(value));
      }
    }
    return attributeValues;
  }

  // scan

  public static Result<ScanResult, RequestIDAttribute> wrap(com.amazonaws.services.dynamodbv2.model.ScanResult sourceScanResult) {
    // Same shape as the query wrapper: items, both counts, the paging key and consumed capacity,
    // plus the request ID.
    return getResult(new ScanResult(wrapItemsResult(sourceScanResult.getItems()), sourceScanResult.getCount(), sourceScanResult
        .getScannedCount(),
                                    wrapStringAttributeValueMap(sourceScanResult.getLastEvaluatedKey()),
                                    wrapConsumeCapacity(sourceScanResult.getConsumedCapacity())),
                     sourceScanResult);
  }

  /**
   * Converts each attribute's expectation through unwrapExpectedAttributeValue. Null gives null
   * and empty gives an empty map.
   */
  public static Map<String, com.amazonaws.services.dynamodbv2.model.ExpectedAttributeValue> unwrapExpected(Map<String, ExpectedAttributeValue> sourceExpectedAttributeValueMap) {
    Map<String, com.amazonaws.services.dynamodbv2.model.ExpectedAttributeValue> expectedAttributeValueMap = null;
    if (sourceExpectedAttributeValueMap != null) {
      expectedAttributeValueMap = new HashMap<>();
      for (Map.Entry<String, ExpectedAttributeValue> sourceItem : sourceExpectedAttributeValueMap
          .entrySet()) {
        expectedAttributeValueMap.put(sourceItem.getKey(), unwrapExpectedAttributeValue(sourceItem.getValue()));
      }
    }
    return expectedAttributeValueMap;
  }

  /**
   * The comparison operator is required, since toString() is called on it directly. The value
   * list, the exists flag and the single value are copied, with the values converted through the
   * attribute helpers.
   */
  public static com.amazonaws.services.dynamodbv2.model.ExpectedAttributeValue unwrapExpectedAttributeValue(ExpectedAttributeValue sourceExpectedAttributeValue) {
    com.amazonaws.services.dynamodbv2.model.ExpectedAttributeValue expectedAttributeValue = null;
    if (sourceExpectedAttributeValue != null) {
      expectedAttributeValue = new com.amazonaws.services.dynamodbv2.model.ExpectedAttributeValue();
      expectedAttributeValue.setAttributeValueList(unWrapAttributeValueList(sourceExpectedAttributeValue.getAttributeValueList()));
      expectedAttributeValue.setComparisonOperator(sourceExpectedAttributeValue.getComparisonOperator().toString());
      expectedAttributeValue.setExists(sourceExpectedAttributeValue.isExists());
      expectedAttributeValue.setValue(unWrapAttributeValue(sourceExpectedAttributeValue.getValue()));
      return expectedAttributeValue;
    }
    return expectedAttributeValue;
  }

  /**
   * Keyed by attribute name, and each update goes through unwrapgetAttributeValueUpdte. Null gives
   * null.
   */
  public static Map<String, com.amazonaws.services.dynamodbv2.model.AttributeValueUpdate> unwrapAttributeValueUpdate(Map<String, AttributeValueUpdate> sourceAttributeValueUpdateMap) {
    Map<String, com.amazonaws.services.dynamodbv2.model.AttributeValueUpdate> attributeValueUpdateMap = null;
    if (sourceAttributeValueUpdateMap != null) {
      attributeValueUpdateMap = new HashMap<>();
      for (Map.Entry<String, AttributeValueUpdate> sourceItem : sourceAttributeValueUpdateMap
          .entrySet()) {
        attributeValueUpdateMap.put(sourceItem.getKey(), unwrapgetAttributeValueUpdte(sourceItem.getValue()));
      }
      return attributeValueUpdateMap;
    }
    return attributeValueUpdateMap;
  }

  public static com.amazonaws.services.dynamodbv2.model.AttributeValueUpdate unwrapgetAttributeValueUpdte(AttributeValueUpdate sourceAttributeValueUpdate) {
    com.amazonaws.services.dynamodbv2.model.AttributeValueUpdate attributeValueUpdate = null;
    if (sourceAttributeValueUpdate != null) {
      attributeValueUpdate = new com.amazonaws.services.dynamodbv2.model.AttributeValueUpdate();
      // An action must be set, because its string form is sent to the SDK without a null check. A
      // null value stays null through unWrapAttributeValue.
      attributeValueUpdate.setAction(sourceAttributeValueUpdate.getAction().toString());
      attributeValueUpdate.setValue(unWrapAttributeValue(sourceAttributeValueUpdate.getValue()));
      return attributeValueUpdate;
    }
    return attributeValueUpdate;
  }

  public static Result<UpdateItemResult, RequestIDAttribute> updateItem(com.amazonaws.services.dynamodbv2.model.UpdateItemResult sourceUpdateItemResult) {
    // Returned attributes, consumed capacity and item collection metrics are each converted by
    // hand. Any of them that the SDK left null stays null.
    UpdateItemResult updateItemResult = new UpdateItemResult(wrapStringAttributeValueMap(sourceUpdateItemResult.getAttributes()),
                                                             wrapConsumeCapacity(sourceUpdateItemResult.getConsumedCapacity()),
                                                             wrapItemCollectionMetrics(sourceUpdateItemResult
                                                                 .getItemCollectionMetrics()));
    return getResult(updateItemResult, sourceUpdateItemResult);
  }

  public static ItemCollectionMetrics wrapItemCollectionMetrics(com.amazonaws.services.dynamodbv2.model.ItemCollectionMetrics sourceItemCollectionMetrics) {
    if (sourceItemCollectionMetrics != null) {
      // The item collection key is converted like an item map, and the size estimate range is
      // passed through unchanged.
      return new ItemCollectionMetrics(wrapStringAttributeValueMap(sourceItemCollectionMetrics.getItemCollectionKey()),
                                       sourceItemCollectionMetrics.getSizeEstimateRangeGB());
    }
    return null;
  }

  public static Result<BatchWriteItemResult, RequestIDAttribute> wrap(com.amazonaws.services.dynamodbv2.model.BatchWriteItemResult source) {
    // Mapped entirely by Dozer, including any unprocessed items, so nested types rely on field
    // names matching.
    BatchWriteItemResult result = mapper.map(source, BatchWriteItemResult.class);
    return getResult(result, source);

  }

  /**
   * Table name maps to a list of write requests, and each list goes through
   * unWrapWriteRequestList. Null gives null.
   */
  public static Map<String, List<com.amazonaws.services.dynamodbv2.model.WriteRequest>> unwrapRequestPutItem(Map<String, List<WriteRequest>> source) {
    Map<String, List<com.amazonaws.services.dynamodbv2.model.WriteRequest>> requestPutItems = null;
    if (source != null) {
      requestPutItems = new HashMap<>();
      for (Map.Entry<String, List<WriteRequest>> entry : source.entrySet()) {
        requestPutItems.put(entry.getKey(), unWrapWriteRequestList(entry.getValue()));
      }
    }
    return requestPutItems;
  }

  public static List<com.amazonaws.services.dynamodbv2.model.WriteRequest> unWrapWriteRequestList(List<WriteRequest> source) {
    List<com.amazonaws.services.dynamodbv2.model.WriteRequest> writeRequests = null;
    if (source != null) {
      writeRequests = new ArrayList<>();
      for (WriteRequest request : source) {
        // Each connector request yields exactly one SDK WriteRequest. Its delete side is built
        // from a key map and its put side from an item map, both through unwrapKey.
        com.amazonaws.services.dynamodbv2.model.WriteRequest destination = new com.amazonaws.services.dynamodbv2.model.WriteRequest();
        // The delete and put sides are set independently, so a request that carries both passes
        // both through. A request that carries neither becomes an SDK request with both sides
        // null.
        if (request.getDeleteRequest() == null) {
          destination.setDeleteRequest(null);
        } else {
          destination.setDeleteRequest(new com.amazonaws.services.dynamodbv2.model.DeleteRequest()
              .withKey(unwrapKey(request.getDeleteRequest())));
        }
        if (request.getPutRequest() == null) {
          destination.setPutRequest(null);
        } else {
          destination.setPutRequest(new com.amazonaws.services.dynamodbv2.model.PutRequest()
              .withItem(unwrapKey(request.getPutRequest())));
        }
        writeRequests.add(destination);
      }
    }
    return writeRequests;
  }

  public static Stream wrapStream(com.amazonaws.services.dynamodbv2.model.Stream source) {
    // A null stream gives an empty Stream instead of null, so callers always receive an object.
    return source != null
        ? new Stream(source.getStreamArn(),
                     source.getTableName(),
                     source.getStreamLabel())
        : new Stream();
  }

  public static Record wrapRecord(com.amazonaws.services.dynamodbv2.model.Record source) {
    // The event name is parsed with OperationType.valueOf, so it must match a constant name
    // exactly, otherwise IllegalArgumentException is thrown. A null record gives an empty Record.
    return source != null
        ? new Record(source.getEventID(),
                     OperationType.valueOf(source.getEventName()),
                     source.getEventVersion(),
                     source.getEventSource(),
                     source.getAwsRegion(),
                     wrapStreamRecord(source.getDynamodb()),
                     wrapUserIdentity(source.getUserIdentity()))
        : new Record();
  }

  public static StreamRecord wrapStreamRecord(com.amazonaws.services.dynamodbv2.model.StreamRecord source) {
    // The approximate creation time is converted through DateUtils. Keys and both images go
    // through wrapStringAttributeValueMap, so a missing image stays null. The view type must match
    // a StreamViewType constant name exactly.
    return source != null
        ? new StreamRecord(DateUtils.toLocalDateTime(source.getApproximateCreationDateTime()),
                           wrapStringAttributeValueMap(source.getKeys()),
                           wrapStringAttributeValueMap(source.getNewImage()),
                           wrapStringAttributeValueMap(source.getOldImage()),
                           source.getSequenceNumber(),
                           source.getSizeBytes(),
                           StreamViewType.valueOf(source.getStreamViewType()))
        : new StreamRecord();
  }

  public static Identity wrapUserIdentity(com.amazonaws.services.dynamodbv2.model.Identity source) {
    // Only the principal ID and type are copied. A null identity gives an empty Identity.
    return source != null
        ? new Identity(source.getPrincipalId(),
                       source.getType())
        : new Identity();
  }

  public static Result<StreamDescription, RequestIDAttribute> describeStream(com.amazonaws.services.dynamodbv2.model.DescribeStreamResult sourceResult) {
    // A null description still produces a Result, carrying an empty StreamDescription and the
    // request ID.
    com.amazonaws.services.dynamodbv2.model.StreamDescription source = sourceResult.getStreamDescription();
    // The status and view type are parsed with valueOf, so they must match enum constant names
    // exactly. The key schema and shards use the list wrappers below, which return empty lists
    // rather than null.
    return getResult(source != null
        ? new StreamDescription(source.getStreamArn(),
                                source.getStreamLabel(),
                                StreamStatus.valueOf(source.getStreamStatus()),
                                StreamViewType.valueOf(source.getStreamViewType()),
                                DateUtils.toLocalDateTime(source.getCreationRequestDateTime()),
                                source.getTableName(),
                                wrapKeySchemaElementList(source.getKeySchema()),
                                wrapShardsList(source.getShards()),
                                source.getLastEvaluatedShardId())
        : new StreamDescription(),
                     sourceResult);

  }

  public static List<KeySchemaElement> wrapKeySchemaElementList(List<com.amazonaws.services.dynamodbv2.model.KeySchemaElement> source) {
    // Unlike the unwrap list helpers, this returns an empty list for null input, never null.
    List<KeySchemaElement> keySchemaElements = new ArrayList<>();

    if (source != null) {
      for (com.amazonaws.services.dynamodbv2.model.KeySchemaElement element : source) {
        keySchemaElements.add(wrapKeySchemaElement(element));
      }
    }
    return keySchemaElements;
  }

  public static KeySchemaElement wrapKeySchemaElement(com.amazonaws.services.dynamodbv2.model.KeySchemaElement source) {
    // The key type string must match a KeyType constant name exactly, because valueOf is used. A
    // null element gives an empty KeySchemaElement.
    return source != null
        ? new KeySchemaElement(source.getAttributeName(), KeyType.valueOf(source.getKeyType()))
        : new KeySchemaElement();
  }

  public static List<Shard> wrapShardsList(List<com.amazonaws.services.dynamodbv2.model.Shard> source) {
    // Returns an empty list for null input, and each shard goes through wrapShard.
    List<Shard> shards = new ArrayList<>();

    if (source != null) {
      for (com.amazonaws.services.dynamodbv2.model.Shard shard : source) {
        shards.add(wrapShard(shard));
      }
    }
    return shards;
  }

  public static Shard wrapShard(com.amazonaws.services.dynamodbv2.model.Shard source) {
    // The shard ID, sequence number range and parent shard ID are copied. A null range becomes an
    // empty SequenceNumberRange rather than null.
    return source != null
        ? new Shard(source.getShardId(),
                    wrapSequenceNumberRange(source.getSequenceNumberRange()),
                    source.getParentShardId())
        : new Shard();
  }

  public static SequenceNumberRange wrapSequenceNumberRange(com.amazonaws.services.dynamodbv2.model.SequenceNumberRange source) {
    // The starting and ending sequence numbers are copied as given. Null gives an empty range
    // object.
    return source != null
        ? new SequenceNumberRange(source.getStartingSequenceNumber(),
                                  source.getEndingSequenceNumber())
        : new SequenceNumberRange();
  }

  public static Result<String, RequestIDAttribute> getShardIterator(com.amazonaws.services.dynamodbv2.model.GetShardIteratorResult source) {
    // The payload is only the iterator string, so it is marked as text rather than left to the
    // builder's default media type.
    return getResult(source.getShardIterator(), source, MediaType.TEXT);
  }
}
