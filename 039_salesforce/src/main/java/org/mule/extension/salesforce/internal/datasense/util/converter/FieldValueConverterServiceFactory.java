/*
 * Builds, for one SObject type, a FieldValueConverterServiceImpl that maps each field name to a
 * ValueConverter chosen from the field's described type, and registers it in a cache map shared by
 * all recursively created factories. create describes the type and collects its fields plus a
 * synthetic string field named type, then fills the service. Reference fields, and child
 * relationships while depth remains, recurse into new factories for the related types and wrap
 * their services as complex-type converters. The service is cached before it is filled, so a type
 * whose build has started is found in the cache and recursion stops there. The mutable fields hold
 * the state of the current create call for the private helpers.
 */
package org.mule.extension.salesforce.internal.datasense.util.converter;

import com.sforce.soap.partner.ChildRelationship;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.FieldType;

import java.util.Arrays;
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

  private final ValueConverterFactory valueConverterFactory;
  /**
   * Shared by reference with every factory created during recursion and keyed by SObject type
   * name; this sharing ends recursion on cycles, such as two types referencing each other.
   */
  private final Map<String, FieldValueConverterService> fieldValueConverterServiceCache;
  /**
   * Per-instance describe cache; each recursive factory starts with an empty one, so it only saves
   * repeated describes within the same factory.
   */
  private final Map<String, DescribeSObjectResult> describedSObjectsCache = new HashMap<>();
  private final MetadataService metadataService;

  private List<Field> fields;
  private List<ChildRelationship> childRelationships;
  private String sObjectType;
  /**
   * Remaining levels of child-relationship recursion. Child relationships pass depth minus one and
   * reference fields pass it unchanged, so with 2 the type's children and their children are
   * built, but those grandchildren get no child-relationship converters.
   */
  private int depthForFindingConverters;

  /**
   * The service currently being filled; createForComponentFields swaps it out temporarily and puts
   * it back.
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
   * Child relationships are read only while depth is above zero; otherwise childRelationships
   * stays null on a new factory and that step is skipped. The fill then runs twice against the
   * same cached instance, registering converters again under the same names.
   */
  public FieldValueConverterService create(String type) throws SalesforceException {
    this.sObjectType = type;
    DescribeSObjectResult describedSObject = getDescribedSObject(type);
    fields = getFields(describedSObject);
    if (depthForFindingConverters > 0) {
      childRelationships = getChildRelationshipsFromDescribedSObject(describedSObject);
    }
    createFromFieldsAndChildRelationshipArrays();
    createFromFieldsAndChildRelationshipArrays();
    return fieldValueConverterService;
  }

  private void createFromFieldsAndChildRelationshipArrays() throws SalesforceException {
    createInstanceOfFieldValueConverterServiceImplOrGetItFromCache();
    enhanceFieldValueConverterServiceWithValueConvertersForFields();
    enhanceFieldValueConverterServiceWithValueConvertersForChildRelationships();
  }

  private void createInstanceOfFieldValueConverterServiceImplOrGetItFromCache() {
    // Cache entries must be FieldValueConverterServiceImpl instances for this cast to succeed.
    // Putting a new instance before any converter is added lets recursive factories find it while
    // it is still being filled.
    fieldValueConverterService = (FieldValueConverterServiceImpl) fieldValueConverterServiceCache.get(sObjectType);
    if (fieldValueConverterService == null) {
      fieldValueConverterService = new FieldValueConverterServiceImpl();
      fieldValueConverterServiceCache.put(sObjectType, fieldValueConverterService);
    }
  }

  private void enhanceFieldValueConverterServiceWithValueConvertersForFields() throws SalesforceException {
    for (Field field : fields) {
      if (field != null) {
        addConverterForField(field);
      }
    }
  }

  private void enhanceFieldValueConverterServiceWithValueConvertersForChildRelationships()
      throws SalesforceException {
    if (childRelationships != null) {
      for (ChildRelationship childRelationship : childRelationships) {
        if (childRelationship != null) {
          // When the relationship has no name, its field name is used instead, and the converter
          // is registered under that key.
          String relationshipName = childRelationship.getRelationshipName();
          if (relationshipName == null) {
            relationshipName = childRelationship.getField();
          }
          String referencedType = childRelationship.getChildSObject();
          // A child type already in the cache is wrapped as it is, even if still being filled;
          // otherwise a new factory with depth minus one builds it.
          FieldValueConverterService fieldValueConverterServiceFromCache =
              fieldValueConverterServiceCache.get(referencedType);
          if (fieldValueConverterServiceFromCache == null) {
            FieldValueConverterServiceFactory fieldValueConverterServiceFactory =
                new FieldValueConverterServiceFactory(new ValueConverterFactory(), metadataService,
                                                      fieldValueConverterServiceCache, depthForFindingConverters - 1);
            FieldValueConverterService relationshipFieldValueConverterService =
                fieldValueConverterServiceFactory.create(referencedType);
            if (relationshipFieldValueConverterService != null) {
              ValueConverter referencedTypeValueConverter =
                  valueConverterFactory.createComplexTypeValueConverter(relationshipFieldValueConverterService);
              fieldValueConverterService.addConverterForField(relationshipName, referencedTypeValueConverter);
            }
          } else {
            fieldValueConverterService
                .addConverterForField(relationshipName,
                                      valueConverterFactory.createComplexTypeValueConverter(fieldValueConverterServiceFromCache));
          }
        }
      }
    }
  }

  private void addConverterForField(Field field) throws SalesforceException {
    // A field with no described type gets the unknown converter instead of reaching the switch,
    // which would throw NullPointerException on a null enum.
    if (field.getType() == null) {
      fieldValueConverterService.addConverterForField(field.getName(), valueConverterFactory.createUnknownValueConverter());
    } else {
      addConverterBasedOnFieldType(field);
    }
  }

  private List<Field> getFields(DescribeSObjectResult describedSObject)
      throws SalesforceException {
    // The synthetic type field is appended to every field list, so it gets a string converter even
    // when the describe failed and no other fields exist.
    return Stream.concat(getFieldsFromDescribedSObject(describedSObject).stream(), Stream.of(getTypeField()))
        .collect(Collectors.toList());
  }

  /**
   * Errors from describeSObject are logged and swallowed, returning null; callers then see no
   * described fields and no child relationships. Nothing is cached on failure, so this factory
   * would describe the type again on a later call.
   */
  private DescribeSObjectResult getDescribedSObject(String type) {
    DescribeSObjectResult describeSObject = describedSObjectsCache.get(type);
    if (describeSObject == null) {
      try {
        describeSObject = metadataService.describeSObject(type, null);
        describedSObjectsCache.put(type, describeSObject);
      } catch (Exception e) {
        logger.error("Unable to be retrieve metadata of sObject: {}", type, e);
      }
    } else {
      logger.debug("Found describedSObject in cache: {}", type);
    }
    return describeSObject;
  }

  private List<Field> getFieldsFromDescribedSObject(DescribeSObjectResult describedSObject) {
    return Stream.of(Optional.ofNullable(describedSObject).map(DescribeSObjectResult::getFields).orElse(new Field[0]))
        .collect(Collectors.toList());
  }

  private List<ChildRelationship> getChildRelationshipsFromDescribedSObject(DescribeSObjectResult describedSObject) {
    return Stream
        .of(Optional.ofNullable(describedSObject).map(DescribeSObjectResult::getChildRelationships)
            .orElse(new ChildRelationship[0]))
        .collect(Collectors.toList());
  }

  private Field getTypeField() {
    Field field = new Field();
    field.setName("type");
    field.setType(FieldType.string);
    return field;
  }

  /**
   * Maps the described type to a converter; types without a case, such as string, get the unknown
   * converter.
   */
  private void addConverterBasedOnFieldType(Field field) throws SalesforceException {
    switch (field.getType()) {
      case _double:
        fieldValueConverterService.addConverterForField(field.getName(), valueConverterFactory.createDoubleValueConverter());
        break;
      case _int:
        fieldValueConverterService.addConverterForField(field.getName(), valueConverterFactory.createIntegerValueConverter());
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
        fieldValueConverterService.addConverterForField(field.getName(), valueConverterFactory.createDateTimeValueConverter());
        break;
      case _boolean:
        fieldValueConverterService.addConverterForField(field.getName(), valueConverterFactory.createBooleanValueConverter());
        break;
      case base64:
        addConverterBase64Field(field);
        break;
      default:
        fieldValueConverterService.addConverterForField(field.getName(), valueConverterFactory.createUnknownValueConverter());
    }
  }

  private void addConverterAddressField(Field field) throws SalesforceException {
    fieldValueConverterService.addConverterForField(field.getName(),
                                                    valueConverterFactory.createComplexTypeValueConverter(createForAddress()));
  }

  private void addConverterBase64Field(Field field) throws SalesforceException {
    // Only Attachment gets base64 conversion; base64 fields on any other type, or when sObjectType
    // is null, are converted as strings.
    if (sObjectType != null && sObjectType.equals("Attachment")) {
      fieldValueConverterService.addConverterForField(field.getName(), valueConverterFactory.createBase64ValueConverter());
    } else {
      fieldValueConverterService.addConverterForField(field.getName(), valueConverterFactory.createStringValueConverter());
    }
  }

  private FieldValueConverterService createForAddress() throws SalesforceException {
    return createForComponentFields(getFieldsForAddress());
  }

  /**
   * Creates a separate {@link FieldValueConverterService} holding converters for the given component fields
   */
  private FieldValueConverterService createForComponentFields(List<Field> componentFields) throws SalesforceException {
    // addConverterForField always writes into fieldValueConverterService, so that field is pointed
    // at a new service for the component fields and restored in finally, even when a converter
    // throws, so the remaining fields go back to the parent service.
    FieldValueConverterServiceImpl parentService = fieldValueConverterService;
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
   * Fixed component list for address fields: every entry is a string except latitude and
   * longitude, which are doubles.
   */
  private List<Field> getFieldsForAddress() {
    return Arrays.asList(createFieldManually("city", FieldType.string), createFieldManually("country", FieldType.string),
                         createFieldManually("countryCode", FieldType.string), createFieldManually("latitude", FieldType._double),
                         createFieldManually("longitude", FieldType._double), createFieldManually("postalCode", FieldType.string),
                         createFieldManually("state", FieldType.string), createFieldManually("stateCode", FieldType.string),
                         createFieldManually("street", FieldType.string));
  }

  private Field createFieldManually(String name, FieldType fieldType) {
    Field field = new Field();
    field.setName(name);
    field.setType(fieldType);
    return field;
  }

  private void addConverterLocationField(Field field) throws SalesforceException {
    fieldValueConverterService
        .addConverterForField(field.getName(), valueConverterFactory.createComplexTypeValueConverter(createForLocation()));
  }

  private FieldValueConverterService createForLocation() throws SalesforceException {
    return createForComponentFields(getFieldsForLocation());
  }

  private List<Field> getFieldsForLocation() {
    return Arrays.asList(createFieldManually("latitude", FieldType._double),
                         createFieldManually("longitude", FieldType._double));
  }

  private void addConverterReferenceField(Field field) throws SalesforceException {
    // The reference id itself, e.g. OwnerId, is converted as a string. The related record's
    // converter goes under the relationship name, e.g. Owner, or under the referenced type name
    // when the field has none.
    fieldValueConverterService.addConverterForField(field.getName(), valueConverterFactory.createStringValueConverter());
    // With several referenced types, each one registers under the same relationship name, and
    // because the map put replaces earlier entries, the last type in referenceTo wins.
    for (String referencedType : field.getReferenceTo()) {
      FieldValueConverterService fieldValueConverterServiceFromCache = fieldValueConverterServiceCache.get(referencedType);
      String relationshipName = field.getRelationshipName() != null ? field.getRelationshipName() : referencedType;
      if (fieldValueConverterServiceFromCache == null) {
        // Unlike child relationships, the depth is passed unchanged, so chains of references are
        // bounded only by the shared cache, which holds every type whose build has started.
        FieldValueConverterServiceFactory fieldValueConverterServiceFactory =
            new FieldValueConverterServiceFactory(new ValueConverterFactory(), metadataService,
                                                  fieldValueConverterServiceCache, depthForFindingConverters);
        FieldValueConverterService referenceFieldValueConverterService = fieldValueConverterServiceFactory.create(referencedType);
        if (referenceFieldValueConverterService != null) {
          ValueConverter referencedTypeValueConverter =
              valueConverterFactory.createComplexTypeValueConverter(referenceFieldValueConverterService);
          fieldValueConverterService.addConverterForField(relationshipName, referencedTypeValueConverter);
        }
      } else {
        fieldValueConverterService
            .addConverterForField(relationshipName,
                                  valueConverterFactory.createComplexTypeValueConverter(fieldValueConverterServiceFromCache));
      }
    }
  }

}
