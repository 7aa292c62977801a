/*
 * Builds Mule metadata types for entity operations from the attribute descriptions a
 * Dynamics365Connection returns for an entity logical name. Each connection-backed method takes
 * the connection from the MetadataContext, reads the "value" list of attribute maps and passes
 * every map to addMetadataField. addMetadataField either adds one typed field through
 * addSimpleField or hands lookup attributes to addTarget. The EntityProperty passed in decides
 * which attributes appear, because its toString names the per-attribute flag that is checked.
 * getKeys lists entity logical names, and those become the keys the subclasses' getInputMetadata
 * methods later receive.
 */
package org.mule.extension.microsoftdynamics365.internal.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.mule.extension.microsoftdynamics365.internal.connection.Dynamics365Connection;
import org.mule.extension.microsoftdynamics365.internal.utils.EntityProperty;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataKeyBuilder;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.FailureCode;

public class AbstractEntityMetadataResolver {

    protected static final String BIND = "@odata.bind";
    protected static final String VALUE_KEY = "value";
    protected static final String LOGICAL_NAME = "LogicalName";
    protected static final String ENTITY_SET_NAME = "EntitySetName";
    protected static final String ATTRIBUTE_OF = "AttributeOf";
    protected static final String ATTRIBUTE_TYPE = "AttributeType";
    protected static final String TARGETS = "Targets";
    /**
     * A lookup with at least this many targets gets one bind field per target instead of a single
     * shared one.
     */
    protected static final int MULTIPLE_TARGET_MIN_SIZE = 2;

    private static final String NO_CONNECTION_AVAILABLE = "No connection available.";

    /**
     * Returns one object type with id metadataId and a field for each attribute accepted for the
     * given operation; a response without a "value" list yields an object with no fields.
     */
    public MetadataType getEntityAttributes(String entityKey, String metadataId, MetadataContext metadataContext, EntityProperty isValidForOperation)
            throws ConnectionException, MetadataResolvingException {
        ObjectTypeBuilder typeBuilder = metadataContext.getTypeBuilder().objectType().id(metadataId);
        // If the context holds no connection, resolution fails with CONNECTION_FAILURE before any
        // request is made.
        Dynamics365Connection connection = (Dynamics365Connection) metadataContext.getConnection()
                .orElseThrow(() -> new MetadataResolvingException(NO_CONNECTION_AVAILABLE, FailureCode.CONNECTION_FAILURE));
        Map<String, Object> entityAttributesResponse = connection.getEntityAttributesByLogicalName(entityKey);
        List<LinkedHashMap<String, Object>> values = (List<LinkedHashMap<String, Object>>) entityAttributesResponse
                .get(VALUE_KEY);

        if (values != null) {
            for (LinkedHashMap<String, Object> value : values) {
                addMetadataField(typeBuilder, value, isValidForOperation);
            }
        }

        if (values != null) {
            values.stream().filter(value -> value.get(ATTRIBUTE_TYPE).toString().equals("DateTime")).collect(Collectors.toList());
        }
        return typeBuilder.build();
    }

    /**
     * Reads the operation's flag from the attribute map under the key operation.toString(); a
     * missing flag is null and counts as not valid. An attribute without Targets becomes a plain
     * field only when the flag is true, LogicalName is not blank and AttributeOf is absent, so
     * attributes derived from another attribute are skipped. An attribute with Targets always goes
     * to addTarget, which does its own flag check.
     */
    protected void addMetadataField(ObjectTypeBuilder objectTypeBuilder, Map<String, Object> value, EntityProperty operation) {
        String logicalName = (String) value.get(LOGICAL_NAME);
        String attributeOf = (String) value.get(ATTRIBUTE_OF);
        String attributeType = (String) value.get(ATTRIBUTE_TYPE);
        Object targets = value.get(TARGETS);
        Boolean isValidForOperation = (Boolean) value.get(operation.toString());

        if (targets == null) {
            if (Boolean.TRUE.equals(isValidForOperation) && StringUtils.isNotBlank(logicalName) && attributeOf == null) {
                addSimpleField(objectTypeBuilder, attributeType, logicalName);
            }
        }
        else {
            addTarget(objectTypeBuilder, targets, logicalName, isValidForOperation, operation);
        }
    }

    // Lookup attributes become "@odata.bind" fields for writes and "_<name>_value" fields for selects.
    private void addTarget(ObjectTypeBuilder objectTypeBuilder, Object targets, String logicalName, Boolean isValidForOperation,
                           EntityProperty operation) {
        if (!operation.equals(EntityProperty.IS_VALID_FOR_SELECT) && Boolean.TRUE.equals(isValidForOperation)) {
            // If Targets is not a List, this cast throws ClassCastException.
            List<String> targetList = (List<String>) targets;
            if (targetList.size() >= MULTIPLE_TARGET_MIN_SIZE) {
                for (String target : targetList) {
                    objectTypeBuilder.addField().label(logicalName + "_" + target + BIND).key(logicalName + "_" + target + BIND)
                            .value().stringType();
                }
            }
            else {
                objectTypeBuilder.addField().label(logicalName + BIND).key(logicalName + BIND).value().stringType();
            }
        }
        else if (operation.equals(EntityProperty.IS_VALID_FOR_SELECT)) {
            objectTypeBuilder.addField().label("_" + logicalName + "_" + VALUE_KEY).key("_" + logicalName + "_" + VALUE_KEY)
                    .value().stringType();
        }
    }


    /**
     * Maps both plain and "Edm."-prefixed attribute type names to Mule field types, using the
     * logical name as key and label; any type name not listed falls through to an untyped field.
     */
    public void addSimpleField(ObjectTypeBuilder objectTypeBuilder, String attributeType, String logicalName) {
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
            // List.class.getSimpleName() returns "List", so getInputMetadataForDisassociate
            // reaches this case and gets an array of strings.
            case "List":
                objectTypeBuilder.addField().key(logicalName).label(logicalName).value().arrayType().of().stringType();
                break;
            default:
                objectTypeBuilder.addField().key(logicalName).label(logicalName).value().anyType();
                break;
        }
    }


    /**
     * Filters attributes the same way as getEntityAttributes, but the result is an array whose
     * items are the object type, with entityKey as the item id.
     */
    public MetadataType getListEntityAttributes(String entityKey, MetadataContext metadataContext, EntityProperty isValidForOperation) throws ConnectionException, MetadataResolvingException {
        ObjectTypeBuilder typeBuilder = metadataContext.getTypeBuilder().arrayType().of().objectType().id(entityKey);
        Dynamics365Connection connection = (Dynamics365Connection) metadataContext.getConnection()
                .orElseThrow(() -> new MetadataResolvingException(NO_CONNECTION_AVAILABLE, FailureCode.CONNECTION_FAILURE));

        Map<String, Object> entityAttributesResponse = connection.getEntityAttributesByLogicalName(entityKey);
        List<LinkedHashMap<String, Object>> values = (List<LinkedHashMap<String, Object>>) entityAttributesResponse
                .get(VALUE_KEY);

        if (values != null) {
            for (LinkedHashMap<String, Object> value : values) {
                addMetadataField(typeBuilder, value, isValidForOperation);
            }
        }
        return typeBuilder.build();
    }

    /**
     * Builds an array whose items carry a string "entityId" and a nested "attributes" object
     * listing the attributes that are valid for update.
     */
    public MetadataType getInputMetadataForUpdate(MetadataContext metadataContext, String entityId) throws ConnectionException, MetadataResolvingException {
        Dynamics365Connection connection = (Dynamics365Connection) metadataContext.getConnection()
                .orElseThrow(() -> new MetadataResolvingException(NO_CONNECTION_AVAILABLE, FailureCode.CONNECTION_FAILURE));
        ObjectTypeBuilder typeBuilder = metadataContext.getTypeBuilder().arrayType().of().objectType().id(entityId);
        // String.class.getSimpleName() is "String", which addSimpleField maps to a string field.
        addSimpleField(typeBuilder, String.class.getSimpleName(), "entityId");

        ObjectTypeBuilder secondLevel = typeBuilder.addField().label("attributes").key("attributes").value().objectType();
        Map<String, Object> entityAttributesResponse = connection.getEntityAttributesByLogicalName(entityId);
        List<LinkedHashMap<String, Object>> values = (List<LinkedHashMap<String, Object>>) entityAttributesResponse.get(VALUE_KEY);
        // A null or empty attribute list leaves "attributes" as an object with no fields.
        if (CollectionUtils.isNotEmpty(values)) {
            for (LinkedHashMap<String, Object> value : values) {
                addMetadataField(secondLevel, value, EntityProperty.IS_VALID_FOR_UPDATE);
            }
        }
        secondLevel.build();

        return typeBuilder.build();
    }

    /**
     * Needs no connection: the input is always an object with a string "entityId" and an
     * "attributes" array of strings, whatever the entity.
     */
    public MetadataType getInputMetadataForDisassociate(MetadataContext metadataContext, String entityId) {
        ObjectTypeBuilder typeBuilder = metadataContext.getTypeBuilder().objectType().id(entityId);
        addSimpleField(typeBuilder, String.class.getSimpleName(), "entityId");
        addSimpleField(typeBuilder, List.class.getSimpleName(), "attributes");
        return typeBuilder.build();
    }

    /**
     * Turns the LogicalName of every entity type map into a key whose id and display name are both
     * that name; entries under any other map key are dropped by the filter.
     */
    public Set<MetadataKey> getKeys(MetadataContext metadataContext) throws MetadataResolvingException, ConnectionException {
        Dynamics365Connection connection = (Dynamics365Connection) metadataContext.getConnection()
                .orElseThrow(() -> new MetadataResolvingException(NO_CONNECTION_AVAILABLE, FailureCode.CONNECTION_FAILURE));

        List<LinkedHashMap<String, Object>> entityTypes = (List<LinkedHashMap<String, Object>>) connection.getEntityTypes()
                .get(VALUE_KEY);

        // A response without a "value" list becomes an empty list here, so the method returns an
        // empty set instead of failing.
        return Optional.ofNullable(entityTypes).orElseGet(ArrayList::new).stream()
                .flatMap(value -> value.entrySet().stream()).filter(entry -> entry.getKey().equals(LOGICAL_NAME))
                .map(entry -> MetadataKeyBuilder.newKey(String.class.cast(entry.getValue())).withDisplayName(String.class.cast(entry.getValue()))
                        .build())
                .collect(Collectors.toSet());
    }
}
