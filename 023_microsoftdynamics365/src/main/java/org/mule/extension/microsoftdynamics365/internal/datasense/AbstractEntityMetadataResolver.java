package org.mule.extension.microsoftdynamics365.internal.datasense;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.mule.extension.microsoftdynamics365.internal.connection.Dynamics365Connection;
import org.mule.extension.microsoftdynamics365.internal.service.Dynamics365MetadataService;
import org.mule.extension.microsoftdynamics365.internal.service.ServiceFactory;
import org.mule.extension.microsoftdynamics365.internal.service.exception.DynamicsException;
import org.mule.extension.microsoftdynamics365.internal.utils.EntityProperty;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataKeyBuilder;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.FailureCode;

/**
 * This class contains all the implementation common to all those
 * DataSense Metadata Resolvers that take an entity belonging to Dynamics365 as input parameter
 * 
 */
public class AbstractEntityMetadataResolver {

  protected static final String BIND = "@odata.bind";
  protected static final String VALUE_KEY = "value";
  protected static final String LOGICAL_NAME = "LogicalName";
  protected static final String ENTITY_SET_NAME = "EntitySetName";
  protected static final String ATTRIBUTE_OF = "AttributeOf";
  protected static final String ATTRIBUTE_TYPE = "AttributeType";
  protected static final String TARGETS = "Targets";
  /**
   * A lookup with at least this many target entities gets one bind field per target instead of a
   * single one.
   */
  protected static final int MULTIPLE_TARGET_MIN_SIZE=2;
  
  private ServiceFactory serviceFactory = new ServiceFactory();

/**
   * Returns all the possible Microsoft Dynamics365 entity types.
   * 
   * @param metadataContext is the context object that allows access to Dynamics365Connection
   * @throws DynamicsException
   * @throws ConnectionException
   * @throws MetadataResolvingException
   * 
   * @return the set of metadata keys built from the entities' logical names
   */
  public Set<MetadataKey> getEntityTypes(MetadataContext metadataContext)
      throws DynamicsException, ConnectionException, MetadataResolvingException {

    // Fails with MetadataResolvingException before any request when the context holds no
    // connection.
    Dynamics365MetadataService metadataService = serviceFactory.metadataService(this.extractConnection(metadataContext));
    Set<MetadataKey> keys = new HashSet<>();
    Map<String, Object> entityTypesResponse = metadataService.getEntityTypes();
    // A response without a "value" entry gives an empty list here, so the result is then an empty
    // key set.
    List<LinkedHashMap<String, Object>> values = this.getValues(entityTypesResponse);

    if (values != null) {
      // Each entry keyed LogicalName becomes one key whose id and display name are that name;
      // collecting into a set drops repeated names.
      keys = values.stream().flatMap(value -> value.entrySet().stream())
          .filter(entry -> entry.getKey().equals(LOGICAL_NAME))
          .map(entry -> MetadataKeyBuilder.newKey((String) entry.getValue()).withDisplayName((String) entry.getValue()).build()).collect(Collectors.toSet());
    }

    return keys;
  }

  /**
   * Generates the entity input types. Because the input metadata is the same to all the metadata resolvers, the
   * implementation is generic and therefore, this method generalizes the traversal call.
   * 
   * @param entityKey the logical name of the entity
   * @param metadataId the id of the generated object type
   * @param metadataContext - is the context object that allows access to Dynamics365Connection
   * @return the object type with the entity's attributes valid for the given operation
   */
  public MetadataType getEntityAttributes(String entityKey, String metadataId, MetadataContext metadataContext, EntityProperty isValidForOperation)
      throws DynamicsException, ConnectionException, MetadataResolvingException {

    Dynamics365MetadataService metadataService  = serviceFactory.metadataService(this.extractConnection(metadataContext));
    ObjectTypeBuilder typeBuilder = metadataContext.getTypeBuilder().objectType().id(metadataId);
    Map<String, Object> entityAttributesResponse = metadataService.getEntityAttributesByLogicalName(entityKey);
    // With no "value" entry the returned object type has the given id and no fields.
    List<LinkedHashMap<String, Object>> values = (List<LinkedHashMap<String, Object>>) entityAttributesResponse.get(VALUE_KEY);

    if (values != null) {
      for (LinkedHashMap<String, Object> value : values) {
        this.addMetadataField(typeBuilder, value, isValidForOperation);
      }
    }

    return typeBuilder.build();
  }

  /**
   * Throws MetadataResolvingException with FailureCode.UNKNOWN when the context has no connection.
   */
  public Dynamics365Connection extractConnection(MetadataContext context)
      throws ConnectionException, MetadataResolvingException {
    Optional<Dynamics365Connection> optionalConnection = context.getConnection();
    return optionalConnection
        .orElseThrow(() -> new MetadataResolvingException("No connection available.", FailureCode.UNKNOWN));
  }

  private List<LinkedHashMap<String, Object>> getValues(Map<String, Object> entityTypesResponse) {
    List<LinkedHashMap<String, Object>> value = (List<LinkedHashMap<String, Object>>) entityTypesResponse.get(VALUE_KEY);
    return value == null ? new LinkedList<>() : value;
  }

  /**
   * Attributes without Targets are plain fields, added only when valid for the operation, with a
   * non-blank logical name and no AttributeOf. Attributes with Targets are lookups and always go
   * to addTarget, which does its own checks.
   */
  protected void addMetadataField(ObjectTypeBuilder objectTypeBuilder, Map<String, Object> value, EntityProperty operation) {
    String logicalName = (String) value.get(LOGICAL_NAME);
    String attributeOf = (String) value.get(ATTRIBUTE_OF);
    String attributeType = (String) value.get(ATTRIBUTE_TYPE);
    Object targets = value.get(TARGETS);
    // The flag is read from the attribute map under the key operation.toString(), so that string
    // must match the metadata property name.
    Boolean isValidForOperation = (Boolean) value.get(operation.toString());

    if (targets == null) {
      if (isValidForOperation && StringUtils.isNotBlank(logicalName) && attributeOf == null) {
        addSimpleField(objectTypeBuilder, attributeType, logicalName);
      }
    } else {
      this.addTarget(objectTypeBuilder, targets, logicalName, isValidForOperation, operation);
    }
  }

  private void addTarget(ObjectTypeBuilder objectTypeBuilder, Object targets, String logicalName, Boolean isValidForOperation, EntityProperty operation) {

    if (!operation.equals(EntityProperty.IS_VALID_FOR_SELECT) && isValidForOperation) {
      List<String> targetList = (List<String>) targets;

      if (targetList.size() >= MULTIPLE_TARGET_MIN_SIZE) {
        for (String target : targetList) {
          objectTypeBuilder.addField().label(logicalName + "_" + target + BIND).key(logicalName + "_" + target + BIND)
            .value().stringType();
        }
      } else {
        objectTypeBuilder.addField().label(logicalName + BIND).key(logicalName + BIND).value().stringType();
      }
    } else if (operation.equals(EntityProperty.IS_VALID_FOR_SELECT)) {
      objectTypeBuilder.addField().label("_"+logicalName+"_"+VALUE_KEY).key("_"+logicalName+"_"+VALUE_KEY).value().stringType();
    }
  }

  /**
   * Add the mapped simple types to the response object
   *  @param objectTypeBuilder
   * @param attributeType
   * @param logicalName
   */
  public void addSimpleField(ObjectTypeBuilder objectTypeBuilder, String attributeType, String logicalName) {
    // Maps both the plain metadata names and the Edm names to DataSense types; any unlisted type
    // becomes anyType, so the field is still present.
    switch (attributeType) {
      case "String":
      case "Edm.String":
      case "EntityName":
      case "Memo":
      case "Uniqueidentifier":
      case "Edm.Guid":
        objectTypeBuilder.addField().key(logicalName).label(logicalName).value().stringType();
        break;

      case "Double":
      case "Integer":
      case "Decimal":
      case "BigInt":
      case "Money":
      case "Edm.Decimal":
      case "Edm.Double":
      case "Edm.Int32":
      case "Edm.Int64":
        objectTypeBuilder.addField().key(logicalName).label(logicalName).value().numberType();
        break;

      case "DateTime":
      case "Edm.DateTime":
        objectTypeBuilder.addField().key(logicalName).label(logicalName).value().dateTimeType();
        break;

      case "Boolean":
      case "Edm.Boolean":
        objectTypeBuilder.addField().key(logicalName).label(logicalName).value().booleanType();
        break;

      // Reached through List.class.getSimpleName(), which is "List", and gives an array of
      // strings.
      case "List":
        objectTypeBuilder.addField().key(logicalName).label(logicalName).value().arrayType().of().stringType();
        break;

      default:
        objectTypeBuilder.addField().key(logicalName).label(logicalName).value().anyType();
        break;
    }
  }

  /**
   * Generates the list of entity input types for operations supporting multiple records creation.
   *
   * @param entityKey the logical name of the entity
   * @param metadataContext - it is the context object that allows access to Dynamics365Connection
   * @return the type with the entity's attributes valid for the given operation
   */
  public MetadataType getListEntityAttributes(String entityKey, MetadataContext metadataContext, EntityProperty isValidForOperation)
      throws DynamicsException, ConnectionException, MetadataResolvingException {

    Dynamics365MetadataService metadataService  = serviceFactory.metadataService(this.extractConnection(metadataContext));
    // Same attribute walk as getEntityAttributes, but the object is the item type of an array, and
    // its id is the entity key.
    ObjectTypeBuilder typeBuilder = metadataContext.getTypeBuilder().arrayType().of().objectType().id(entityKey);
    Map<String, Object> entityAttributesResponse = metadataService.getEntityAttributesByLogicalName(entityKey);
    List<LinkedHashMap<String, Object>> values = (List<LinkedHashMap<String, Object>>) entityAttributesResponse.get(VALUE_KEY);

    if (values != null) {
      for (LinkedHashMap<String, Object> value : values) {
        this.addMetadataField(typeBuilder, value, isValidForOperation);
      }
    }

    return typeBuilder.build();
  }

  /**
   * Generates the entity input types for the Update operations. This is a specific implementation because the input must to comply with
   * a structure as follows:
   *
   * <pre>
   * {@code
   *   [{"entityId": "value", "attributes": {<fields>}}]
   * }
   *
   * @param metadataContext
   * @return
   */
  public MetadataType getInputMetadataForUpdate(MetadataContext metadataContext, String entityId) throws
          DynamicsException, ConnectionException,
          MetadataResolvingException {

    Dynamics365MetadataService metadataService  = serviceFactory.metadataService(this.extractConnection(metadataContext));
    // Update input is an array of objects, each with a string "entityId" and a nested "attributes"
    // object.
    ObjectTypeBuilder typeBuilder = metadataContext.getTypeBuilder().arrayType().of().objectType().id(entityId);
    // String.class.getSimpleName() is "String", which maps to a string field.
    this.addSimpleField(typeBuilder, String.class.getSimpleName(), "entityId");

    ObjectTypeBuilder secondLevel = typeBuilder.addField().label("attributes").key("attributes").value().objectType();
    // The entityId argument is used here as the logical name whose attributes are fetched.
    Map<String, Object> entityAttributesResponse = metadataService.getEntityAttributesByLogicalName(entityId);
    List<LinkedHashMap<String, Object>> values = (List<LinkedHashMap<String, Object>>) entityAttributesResponse.get(VALUE_KEY);

    // A null or empty list leaves "attributes" as an object with no fields.
    if (CollectionUtils.isNotEmpty(values)) {
      for (LinkedHashMap<String, Object> value : values) {
        // Attributes are always filtered for update, whatever operation the caller resolves.
        this.addMetadataField(secondLevel, value, EntityProperty.IS_VALID_FOR_UPDATE);
      }
    }

    secondLevel.build();

    return typeBuilder.build();
  }

  /**
   * Returns all the possible Microsoft Dynamics365  entity setnames.
   *
   * @param metadataContext is the context object that allows access to Dynamics365Connection
   * @throws DynamicsException
   * @throws ConnectionException
   * @throws MetadataResolvingException
   *
   * @return the set of metadata keys built from the entities' set names
   */
  public Set<MetadataKey> getEntitiesSetName(MetadataContext metadataContext)
      throws DynamicsException, ConnectionException, MetadataResolvingException {

    Dynamics365MetadataService metadataService = serviceFactory.metadataService(this.extractConnection(metadataContext));
    Set<MetadataKey> keys = new HashSet<>();
    Map<String, Object> entityTypesResponse = metadataService.getEntitySetNames();
    List<LinkedHashMap<String, Object>> values = this.getValues(entityTypesResponse);

    if (values != null) {
      keys = values.stream().flatMap(value -> value.entrySet().stream())
          .filter(entry -> entry.getKey().equals(ENTITY_SET_NAME))
          .map(entry -> MetadataKeyBuilder.newKey((String) entry.getValue()).withDisplayName((String) entry.getValue()).build()).collect(Collectors.toSet());
    }

    return keys;
  }

  /**
   * Generates the entity input types for the Disassociate operations. This is a specific implementation because the input must to comply with
   * a structure as follows:
   *
   * <pre>
   * {@code
   * "entityId": "5b4da2ea-7931-e711-80f2-00155d007f08"
   * "attributes": ["customerid_account"]
   * }
   *
   * @param metadataContext
   * @return
   */
  public MetadataType getInputMetadataForDisassociate(MetadataContext metadataContext, String entityId) throws
      DynamicsException, ConnectionException,
      MetadataResolvingException {

    // The shape is fixed, so no connection or attribute request is needed: a string "entityId" and
    // an "attributes" array of strings.
    ObjectTypeBuilder typeBuilder = metadataContext.getTypeBuilder().objectType().id(entityId);
    this.addSimpleField(typeBuilder, String.class.getSimpleName(), "entityId");
    this.addSimpleField(typeBuilder, List.class.getSimpleName(), "attributes");

    return typeBuilder.build();
  }
}
