/*
 * Builds, for one SObject type, a service that maps field names to value converters, by describing
 * the type through MetadataService and picking a converter for each field's type. create stores
 * the type and fetches or reuses its description. It collects the described fields plus a
 * synthetic "type" field and, while the depth budget is positive, the child relationships. It then
 * fills a FieldValueConverterServiceImpl taken from, or first put into, the shared per-type cache.
 * Reference fields and child relationships recurse into new factories that share the converter
 * cache but start with empty describe caches, while address and location fields get nested
 * services built by temporarily swapping the service being filled.
 */
package org.mule.extension.salesforce.internal.datasense.util.converter;

import com.sforce.soap.partner.ChildRelationship;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.FieldType;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mule.extension.salesforce.internal.service.MetadataService;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FieldValueConverterServiceFactory {

    private static final Logger logger = LoggerFactory.getLogger(FieldValueConverterServiceFactory.class);

    /**
     * Creates the individual converters; nested factories built by this class receive their own
     * new ValueConverterFactory rather than this one.
     */
    private final ValueConverterFactory valueConverterFactory;
    /**
     * Shared map from SObject type name to its converter service, handed unchanged to every nested
     * factory, so once a type's service is stored any factory in the tree reuses it instead of
     * describing the type and recursing again.
     */
    private final Map<String, FieldValueConverterService> fieldValueConverterServiceCache;
    // This cache could be potentially added to MetadataService
    private final Map<String, DescribeSObjectResult> describedSObjectsCache = new HashMap<>();

    private final MetadataService metadataService;

    /**
     * Per-call state: fields, childRelationships and sObjectType are overwritten by each create
     * and read by the helpers instead of being passed as parameters, so one instance works on one
     * type at a time.
     */
    private List<Field> fields;
    private List<ChildRelationship> childRelationships;
    private String sObjectType;

    /**
     * Remaining depth for following child relationships; when it is zero or less, create does not
     * load child relationships and the relationship pass finds none on a new instance.
     */
    private int depthForFindingConverters;
    /**
     * The service currently being filled; every addConverterForField call in this class writes
     * into whatever this points at, which createForComponentFields swaps temporarily.
     */
    private FieldValueConverterServiceImpl fieldValueConverterService;

    public FieldValueConverterServiceFactory(ValueConverterFactory valueConverterFactory,
                                             MetadataService metadataService,
                                             Map<String, FieldValueConverterService> fieldValueConverterServiceCache,
                                             int maxDepthForFindingConverters) {

        this.valueConverterFactory = valueConverterFactory;
        this.metadataService = metadataService;
        this.fieldValueConverterServiceCache = fieldValueConverterServiceCache;
        this.depthForFindingConverters = maxDepthForFindingConverters;
    }

    /**
     * Describes an SObject and creates field value converters for all known fields.
     *
     * @param type the SObject type, e.g. Account or Opportunity.
     *
     * @return a converter service instance for field values.
     *
     * @throws SalesforceException
     */
    public FieldValueConverterService create(String type) throws SalesforceException {
        // Kept in a field because the cache lookup and the base64 rule read it later.
        this.sObjectType = type;
        // A failed describe yields null here, so fields becomes just the synthetic "type" field
        // and the child relationship list is empty.
        final DescribeSObjectResult describedSObject = getDescribedSObject(type);
        this.fields = getFields(describedSObject);
        if (depthForFindingConverters > 0) {
            childRelationships = getChildRelationshipsFromDescribedSObject(describedSObject);
        }
        createFromFieldsAndChildRelationshipArrays();
        createFromFieldsAndChildRelationshipArrays();
        // Returns the service left in the field by the last pass, which is the instance cached
        // under this type.
        return fieldValueConverterService;
    }

    /**
     * The instance must be resolved first because both enhance steps write into
     * fieldValueConverterService.
     */
    private void createFromFieldsAndChildRelationshipArrays() throws SalesforceException {
        createInstanceOfFieldValueConverterServiceImplOrGetItFromCache();
        enhanceFieldValueConverterServiceWithValueConvertersForFields();
        enhanceFieldValueConverterServiceWithValueConvertersForChildRelationships();
    }

    /**
     * The new service is put into the cache before any converter is added, so a reference or child
     * relationship that leads back to this type, directly or through other types, finds it in the
     * cache and wraps it instead of starting another recursion for the same type.
     */
    private void createInstanceOfFieldValueConverterServiceImplOrGetItFromCache() {
        // The cast expects every cache entry to be a FieldValueConverterServiceImpl; any other
        // implementation stored under this type fails here with ClassCastException.
        fieldValueConverterService = (FieldValueConverterServiceImpl) fieldValueConverterServiceCache.get(sObjectType);
        if (fieldValueConverterService == null) {
            fieldValueConverterService = new FieldValueConverterServiceImpl();
            fieldValueConverterServiceCache.put(sObjectType, fieldValueConverterService);
        }
    }

    private void enhanceFieldValueConverterServiceWithValueConvertersForFields() throws SalesforceException {
        // Null entries from the description are skipped; the synthetic "type" field is the last
        // entry in the list.
        for (Field field : fields) {
            if (field != null) {
                addConverterForField(field);
            }
        }
    }

    private void enhanceFieldValueConverterServiceWithValueConvertersForChildRelationships() throws SalesforceException {
        if (childRelationships != null) {
            for (ChildRelationship childRelationship : childRelationships) {
                if (childRelationship != null) {
                    // The converter is keyed by the relationship name, falling back to the child's
                    // field name when the relationship has none.
                    String relationshipName = childRelationship.getRelationshipName();
                    if (relationshipName == null) {
                        relationshipName = childRelationship.getField();
                    }
                    String referencedType = childRelationship.getChildSObject();
                    // A cached child type is wrapped directly; otherwise a nested factory with one
                    // less level of depth describes and fills it, registering it in the shared
                    // cache as it goes. Example: with depth 2 here the child factory gets 1 and
                    // still follows its own relationships, while grandchildren get 0 and follow
                    // none, so two levels are walked.
                    FieldValueConverterService fieldValueConverterServiceFromCache = fieldValueConverterServiceCache.get(referencedType);
                    if (fieldValueConverterServiceFromCache == null) {
                        FieldValueConverterServiceFactory fieldValueConverterServiceFactory =
                                new FieldValueConverterServiceFactory(new ValueConverterFactory(),
                                                                      metadataService,
                                                                      fieldValueConverterServiceCache,
                                                                      depthForFindingConverters - 1);
                        FieldValueConverterService relationshipFieldValueConverterService =
                                fieldValueConverterServiceFactory.create(referencedType);
                        if (relationshipFieldValueConverterService != null) {
                            ValueConverter referencedTypeValueConverter =
                                    valueConverterFactory.createComplexTypeValueConverter(relationshipFieldValueConverterService);
                            fieldValueConverterService.addConverterForField(relationshipName, referencedTypeValueConverter);
                        }
                    } else {
                        fieldValueConverterService
                                .addConverterForField(relationshipName, valueConverterFactory
                                        .createComplexTypeValueConverter(fieldValueConverterServiceFromCache));
                    }
                }
            }
        }
    }

    /**
     * A field with no type gets the unknown converter before reaching the switch, which would
     * throw NullPointerException on a null enum value.
     */
    private void addConverterForField(Field field) throws SalesforceException {
        if (field.getType() == null) {
            fieldValueConverterService.addConverterForField(field.getName(),
                                                            valueConverterFactory.createUnknownValueConverter());
        } else {
            addConverterBasedOnFieldType(field);
        }
    }

    /**
     * The synthetic "type" string field is appended after the described fields, so every service
     * built here has a converter under "type", even when the describe failed.
     */
    private List<Field> getFields(DescribeSObjectResult describedSObject) throws SalesforceException {
        return Stream.concat(getFieldsFromDescribedSObject(describedSObject).stream(), Stream.of(getTypeField()))
                .collect(Collectors.toList());
    }

    /**
     * Looks in this instance's own describe cache first; only successful results are stored, so a
     * type whose describe failed is requested from MetadataService again next time. Any exception
     * is logged and turned into a null result instead of being propagated.
     */
    private DescribeSObjectResult getDescribedSObject(String type) {
        DescribeSObjectResult describeSObject = describedSObjectsCache.get(type);

        if (describeSObject == null) {
            try {
                describeSObject = metadataService.describeSObject(type, Collections.emptyMap());
                describedSObjectsCache.put(type, describeSObject);
            } catch (Exception e) {
                logger.error("Unable to be retrieve metadata of sObject: {}", type, e);
            }
        } else {
            logger.debug("Found describedSObject in cache: {}", type);
        }
        return describeSObject;
    }

    /**
     * A null description gives an empty list rather than a failure.
     */
    private List<Field> getFieldsFromDescribedSObject(DescribeSObjectResult describedSObject) {
        return Stream.of(Optional.ofNullable(describedSObject).map(DescribeSObjectResult::getFields).orElse(new Field[0]))
                .collect(Collectors.toList());
    }

    private List<ChildRelationship> getChildRelationshipsFromDescribedSObject(DescribeSObjectResult describedSObject) {
        return Stream.of(Optional.ofNullable(describedSObject).map(DescribeSObjectResult::getChildRelationships)
                .orElse(new ChildRelationship[] {})).collect(Collectors.toList());
    }

    /**
     * Declared as string, so it falls through the switch to the default branch and gets the
     * unknown converter.
     */
    private Field getTypeField() {
        Field field = new Field();
        field.setName("type");
        field.setType(FieldType.string);
        return field;
    }

    private void addConverterBasedOnFieldType(Field field) throws SalesforceException {
        // Only the listed types get specific converters; every other type, string and picklist
        // included, reaches the default branch and gets the unknown converter.
        switch (field.getType()) {
            case _double:
                fieldValueConverterService
                        .addConverterForField(field.getName(), valueConverterFactory.createDoubleValueConverter());
                break;
            case _int:
                fieldValueConverterService
                        .addConverterForField(field.getName(), valueConverterFactory.createIntegerValueConverter());
                break;
            case address:
                addConverterAddressField(field);
                break;
            case location:
                addConverterLocationField(field);
                break;
            case reference:
                addConverterReferenceField(field);
                break;
            case date:
                fieldValueConverterService.addConverterForField(field.getName(), valueConverterFactory.createDateValueConverter());
                break;
            case datetime:
                fieldValueConverterService
                        .addConverterForField(field.getName(), valueConverterFactory.createDateTimeValueConverter());
                break;
            case _boolean:
                fieldValueConverterService
                        .addConverterForField(field.getName(), valueConverterFactory.createBooleanValueConverter());
                break;
            case base64:
                addConverterBase64Field(field);
                break;
            default:
                fieldValueConverterService
                        .addConverterForField(field.getName(), valueConverterFactory.createUnknownValueConverter());
                break;
        }

    }

    private void addConverterAddressField(Field field) throws SalesforceException {
        fieldValueConverterService
                .addConverterForField(field.getName(), valueConverterFactory
                        .createComplexTypeValueConverter(createForAddress()));
    }

    /**
     * The comparison is exact and case-sensitive: only an sObjectType of "Attachment" gets the
     * base64 converter, and base64 fields of any other type, or of a null type, get the string
     * converter.
     */
    private void addConverterBase64Field(Field field) throws SalesforceException {
        if (this.sObjectType != null && this.sObjectType.equals("Attachment")) {
            fieldValueConverterService
                    .addConverterForField(field.getName(), valueConverterFactory.createBase64ValueConverter());
        } else {
            fieldValueConverterService
                    .addConverterForField(field.getName(), valueConverterFactory.createStringValueConverter());
        }
    }

    private FieldValueConverterService createForAddress() throws SalesforceException {
        return createForComponentFields(getFieldsForAddress());
    }

    /**
     * Creates a separate {@link FieldValueConverterService} holding converters for the given component fields
     */
    private FieldValueConverterService createForComponentFields(List<Field> componentFields) throws SalesforceException {
        // Swaps the field so that addConverterForField, which always writes into
        // fieldValueConverterService, fills a fresh service; the finally block restores the parent
        // even if a component fails, otherwise the SObject's remaining fields would be added to
        // the component service.
        FieldValueConverterServiceImpl parentService = fieldValueConverterService;
        // Component services are not put into the cache, so each address or location field gets
        // its own.
        fieldValueConverterService = new FieldValueConverterServiceImpl();
        try {
            for (Field componentField : componentFields) {
                addConverterForField(componentField);
            }
            return fieldValueConverterService;
        } finally {
            fieldValueConverterService = parentService;
        }
    }

    /**
     * Nine fixed address components: latitude and longitude are doubles and get double converters,
     * while the seven string components fall to the unknown converter.
     */
    private List<Field> getFieldsForAddress() {
        return Arrays
                .asList(createFieldManually("city", FieldType.string), createFieldManually("country", FieldType.string),
                        createFieldManually("countryCode", FieldType.string), createFieldManually("latitude", FieldType._double),
                        createFieldManually("longitude", FieldType._double),
                        createFieldManually("postalCode", FieldType.string), createFieldManually("state", FieldType.string),
                        createFieldManually("stateCode", FieldType.string),
                        createFieldManually("street", FieldType.string));
    }

    private Field createFieldManually(String name, FieldType fieldType) {
        Field field = new Field();
        field.setName(name);
        field.setType(fieldType);
        return field;
    }

    private void addConverterLocationField(Field field) throws SalesforceException {
        fieldValueConverterService.addConverterForField(field.getName(), valueConverterFactory
                .createComplexTypeValueConverter(createForLocation()));
    }

    private FieldValueConverterService createForLocation() throws SalesforceException {
        return createForComponentFields(getFieldsForLocation());
    }

    /**
     * Location has only the two coordinate components, both converted as doubles.
     */
    private List<Field> getFieldsForLocation() {
        return Arrays.asList(createFieldManually("latitude", FieldType._double),
                             createFieldManually("longitude", FieldType._double));
    }

    /**
     * The field itself is kept as a string, and each referenced type adds a complex converter
     * under the relationship name, or under the type name when the field has none. Example: a
     * field "OwnerId" with relationship name "Owner" that refers to "User" gets a string converter
     * under "OwnerId" and a User converter under "Owner".
     */
    private void addConverterReferenceField(Field field) throws SalesforceException {
        fieldValueConverterService.addConverterForField(field.getName(), valueConverterFactory.createStringValueConverter());

        for (String referencedType : field.getReferenceTo()) {
            FieldValueConverterService fieldValueConverterServiceFromCache = fieldValueConverterServiceCache.get(referencedType);

            String relationshipName = (field.getRelationshipName() != null) ? field.getRelationshipName() : referencedType;

            if (fieldValueConverterServiceFromCache == null) {
                // An uncached referenced type gets a nested factory sharing the converter cache;
                // because each create registers its type before filling it, a reference chain that
                // returns to a type already being built finds it in the cache and stops there.
                FieldValueConverterServiceFactory fieldValueConverterServiceFactory =
                        new FieldValueConverterServiceFactory(new ValueConverterFactory(),
                                                              metadataService,
                                                              fieldValueConverterServiceCache,
                                                              depthForFindingConverters);
                FieldValueConverterService referenceFieldValueConverterService =
                        fieldValueConverterServiceFactory.create(referencedType);
                if (referenceFieldValueConverterService != null) {
                    ValueConverter referencedTypeValueConverter =
                            valueConverterFactory.createComplexTypeValueConverter(referenceFieldValueConverterService);
                    fieldValueConverterService.addConverterForField(relationshipName, referencedTypeValueConverter);
                }
            } else {
                fieldValueConverterService.addConverterForField(relationshipName, valueConverterFactory
                        .createComplexTypeValueConverter(fieldValueConverterServiceFromCache));
            }
        }
    }
}
