package org.mule.extension.salesforce.internal.metadata.util.converter;

import static java.util.Arrays.asList;
import static java.util.stream.Collectors.toList;
import static org.mule.extension.salesforce.api.metadata.DescribeSObjectResult.Field.FieldType.DOUBLE;
import static org.mule.extension.salesforce.api.metadata.DescribeSObjectResult.Field.FieldType.STRING;
import static org.slf4j.LoggerFactory.getLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mule.extension.salesforce.api.metadata.DescribeSObjectResult;
import org.mule.extension.salesforce.api.metadata.DescribeSObjectResult.ChildRelationship;
import org.mule.extension.salesforce.api.metadata.DescribeSObjectResult.Field;
import org.mule.extension.salesforce.api.metadata.DescribeSObjectResult.Field.FieldType;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.error.exception.service.SalesforceException;
import org.mule.extension.salesforce.internal.service.MetadataService;
import org.slf4j.Logger;

/**
 * Create a {@link FieldValueConverterService} from a SObject Type. The various FieldValueConverters
 * will be registered in the FieldValueConverterService.
 */
public class FieldValueConverterServiceFactory {

  private static final Logger logger = getLogger(FieldValueConverterServiceFactory.class);
  private final ValueConverterFactory valueConverterFactory;
  private final Map<String, FieldValueConverterService> fieldValueConverterServiceCache;
  /**
   * Per-instance describe cache. Nested factories get their own, while the converter service cache
   * is shared by all of them.
   */
  private final Map<String, DescribeSObjectResult> describedSObjectsCache = new HashMap<>();

  private final MetadataService metadataService;
  /**
   * Per-call state: create and its helpers read and overwrite these fields, so calls on one
   * instance must not overlap.
   */
  private List<Field> fields;
  private List<ChildRelationship> childRelationships;
  private String sObjectType;
  /**
   * Limits only child relationship recursion. It drops by one per child level, while reference
   * targets are built at the same depth.
   */
  private int depthForFindingConverters;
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

  public FieldValueConverterService create(String type) throws SalesforceException {
    sObjectType = type;
    DescribeSObjectResult describedSObject = getDescribedSObject(type);
    fields = getFields(describedSObject);
    // At depth 0 child relationships are not fetched and stay null, so only fields get converters.
    if (depthForFindingConverters > 0) {
      childRelationships = getChildRelationshipsFromDescribedSObject(describedSObject);
    }
    createFromFieldsAndChildRelationshipArrays();
    createFromFieldsAndChildRelationshipArrays();

    return fieldValueConverterService;
  }

  /**
   * Creates the {@link FieldValueConverterService} from the fields and child relationship arrays.
   * The fields and childRelationships should be set before calling this method.
   */
  private void createFromFieldsAndChildRelationshipArrays() throws SalesforceException {
    createInstanceOfFieldValueConverterServiceImplOrGetItFromCache();
    enhanceFieldValueConverterServiceWithValueConvertersForFields();
    enhanceFieldValueConverterServiceWithValueConvertersForChildRelationships();
  }

  /**
   * Create an instance of {@link FieldValueConverterServiceImpl} or gets it from the cache.
   */
  private void createInstanceOfFieldValueConverterServiceImplOrGetItFromCache() {
    // A mapping function returning null records nothing, so this acts as a plain get.
    fieldValueConverterService =
      (FieldValueConverterServiceImpl) fieldValueConverterServiceCache.computeIfAbsent(sObjectType, key -> null);
    if (fieldValueConverterService == null) {
      fieldValueConverterService = new FieldValueConverterServiceImpl();
      // Stored before any converter is added. A reference or child relationship leading back to
      // this type then finds this instance instead of recursing again, possibly while it is still
      // partially filled.
      fieldValueConverterServiceCache.put(sObjectType, fieldValueConverterService);
    }
  }

  /**
   * Enhances the {@link FieldValueConverterService} with field names and their associated
   * {@link ValueConverter}s.
   */
  private void enhanceFieldValueConverterServiceWithValueConvertersForFields() throws SalesforceException {
    for (Field field : fields) {
      // Null entries are skipped.
      if (field != null) {
        addConverterForField(field);
      }
    }
  }

  /**
   * For each child relationship, creates a {@link org.mule.extension.salesforce.internal.metadata.util.converter.FieldValueConverterService} and adds
   * a converter to the main FieldValueConverterService
   */
  private void enhanceFieldValueConverterServiceWithValueConvertersForChildRelationships()
    throws SalesforceException {
    // Null when create ran with depth 0.
    if (childRelationships == null) {
      return;
    }

    // Skip null children
    List<ChildRelationship> nonNullchildRelationships = childRelationships.stream()
      .filter(Objects::nonNull)
      .collect(Collectors.toList());

    for (ChildRelationship childRelationship : nonNullchildRelationships) {
      // Fall back to the field when the relationship name is null
      String relationshipName = childRelationship.getRelationshipName();
      if (relationshipName == null) {
        relationshipName = childRelationship.getField();
      }
      String referencedType = childRelationship.getChildSObject();
      FieldValueConverterService fieldValueConverterServiceFromCache =
        fieldValueConverterServiceCache.get(referencedType);

      // A cached service is reused as is, whether complete or still being filled.
      if (fieldValueConverterServiceFromCache == null) {
        // Creates a new FieldValueConverterServiceFactory with a new ValueConverterFactory, one level less deep
        FieldValueConverterServiceFactory fieldValueConverterServiceFactory =
          new FieldValueConverterServiceFactory(new ValueConverterFactory(), metadataService,
                                                fieldValueConverterServiceCache,
                                                depthForFindingConverters - 1);
        FieldValueConverterService relationshipFieldValueConverterService =
          fieldValueConverterServiceFactory.create(referencedType);

        // Just in case null is returned do not insert it
        if (relationshipFieldValueConverterService != null) {
          ValueConverter referencedTypeValueConverter =
            valueConverterFactory.createComplexTypeValueConverter(relationshipFieldValueConverterService);

          // Registered under the relationship name, e.g. "Contacts", not under the child type
          // name.
          fieldValueConverterService.addConverterForField(relationshipName, referencedTypeValueConverter);
        }
      } else {
        fieldValueConverterService.addConverterForField(relationshipName,
                                                        valueConverterFactory
                                                          .createComplexTypeValueConverter(fieldValueConverterServiceFromCache));

      }
    }
  }

  /**
   * Look at the type of the field and associate it with the corresponding converter.
   */
  private void addConverterForField(Field field) throws SalesforceException {
    // A field without a type gets the unknown converter. Switching on a null enum would throw.
    if (field.getType() == null) {
      fieldValueConverterService.addConverterForField(field.getName(), valueConverterFactory
        .createUnknownValueConverter());
    } else {
      addConverterBasedOnFieldType(field);
    }
  }

  /**
   * Gets the fields of the described SObject and adds the field for the type
   */
  private List<Field> getFields(DescribeSObjectResult describedSObject) throws SalesforceException {
    // A synthetic String field "type" is always appended. The list holds at least that entry even
    // when the describe failed.
    return Stream
      .concat(getFieldsFromDescribedSObject(describedSObject).stream(),
              Stream.of(getTypeField()))
      .collect(toList());
  }

  private List<Field> getFieldsFromDescribedSObject(DescribeSObjectResult describedSObject) {
    // A failed describe yields null. The empty list still lets a service be built with the "type"
    // converter only.
    if (describedSObject == null || describedSObject.getFields() == null) {
      return new ArrayList<>();
    }
    return describedSObject.getFields();
  }

  private List<ChildRelationship> getChildRelationshipsFromDescribedSObject(DescribeSObjectResult describedSObject) {
    if (describedSObject == null || describedSObject.getChildRelationships() == null) {
      return new ArrayList<>();
    }
    return describedSObject.getChildRelationships();
  }

  private DescribeSObjectResult getDescribedSObject(String type) {
    DescribeSObjectResult describeSObjectResult = describedSObjectsCache.get(type);
    if (describeSObjectResult == null) {
      try {
        // Any failure is logged and swallowed. Nothing is cached, so the next lookup of this type
        // tries the describe again.
        describeSObjectResult = metadataService.describeSObject(type, Collections.emptyMap(),
                                                      new ReadTimeoutParams(0, TimeUnit.SECONDS));
        describedSObjectsCache.put(type, describeSObjectResult);
      } catch (Exception e) {
        logger.error("Unable to be retrieve metadata of sObject: {}", type, e);
      }
    } else {
      logger.debug("Found describedSObject in cache: {}", type);
    }
    return describeSObjectResult;
  }

  private DescribeSObjectResult.Field getTypeField() {
    Field field = new DescribeSObjectResult.Field();
    field.setName("type");
    field.setType(STRING);
    return field;
  }

  /**
   * Looks at the type of the {@link DescribeSObjectResult.Field} to add the corresponding {@link ValueConverter}
   */
  private void addConverterBasedOnFieldType(Field field) throws SalesforceException {
    // Only non-null types reach here. Types without a case, such as STRING, fall to the unknown
    // converter.
    switch (field.getType()) {
      case DOUBLE:
        fieldValueConverterService.addConverterForField(field.getName(),
                                                        valueConverterFactory
                                                          .createDoubleValueConverter());
        break;
      case INTEGER:
        fieldValueConverterService
          .addConverterForField(field.getName(), valueConverterFactory
            .createIntegerValueConverter());
        break;
      case ADDRESS:
        addConverterAddressField(field);
        break;
      case LOCATION:
        addConverterLocationField(field);
        break;
      case REFERENCE:
        addConverterReferenceField(field);
        break;
      case DATE:
        fieldValueConverterService
          .addConverterForField(field.getName(), valueConverterFactory
            .createDateValueConverter());
        break;
      case DATETIME:
        fieldValueConverterService
          .addConverterForField(field.getName(), valueConverterFactory
            .createDateTimeValueConverter());
        break;
      case BOOLEAN:
        fieldValueConverterService
          .addConverterForField(field.getName(), valueConverterFactory
            .createBooleanValueConverter());
        break;
      // Base64 values become binary only on the Attachment type, matched case-sensitively.
      // Elsewhere they stay strings.
      case BASE64:
        addConverterBase64Field(field);
        break;
      default:
        fieldValueConverterService
          .addConverterForField(field.getName(), valueConverterFactory
            .createUnknownValueConverter());
        break;
    }
  }

  /**
   * Add the converter for the address field
   *
   * @param field address field
   */
  private void addConverterAddressField(Field field) throws SalesforceException {
    fieldValueConverterService
      .addConverterForField(field.getName(), valueConverterFactory
        .createComplexTypeValueConverter(createForAddress()));
  }

  /**
   * Add the converter for the base64 field
   *
   * @param field base64 field
   */
  private void addConverterBase64Field(Field field) throws SalesforceException {
    // if it is an attachment, add Base64 conversion
    if (sObjectType != null && sObjectType.equals("Attachment")) {
      fieldValueConverterService
        .addConverterForField(field.getName(),
                              valueConverterFactory
                                .createBase64ValueConverter());
    } else {
      fieldValueConverterService
        .addConverterForField(field.getName(), valueConverterFactory
          .createStringValueConverter());
    }
  }

  /**
   * Creates the {@link FieldValueConverterService} containing the converters for an address field
   */
  private FieldValueConverterService createForAddress() throws SalesforceException {
    return createForComponentFields(getFieldsForAddress());
  }

  /**
   * Creates a separate {@link FieldValueConverterService} holding converters for the given component fields
   */
  private FieldValueConverterService createForComponentFields(List<Field> componentFields) throws SalesforceException {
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
   * Returns the fields for an address and their corresponding type
   */
  private List<Field> getFieldsForAddress() {
    // Address components with their value types: coordinates as DOUBLE, the rest as STRING.
    return asList(createFieldManually("city", STRING),
                  createFieldManually("country", STRING),
                  createFieldManually("countryCode", STRING),
                  createFieldManually("latitude", DOUBLE),
                  createFieldManually("longitude", DOUBLE),
                  createFieldManually("postalCode", STRING),
                  createFieldManually("state", STRING),
                  createFieldManually("stateCode", STRING),
                  createFieldManually("street", STRING));
  }

  /**
   * Creates a field with the given name and type
   */
  private Field createFieldManually(String name, FieldType fieldType) {
    Field field = new DescribeSObjectResult.Field();
    field.setName(name);
    field.setType(fieldType);

    return field;
  }

  /**
   * Add the converter for the location field
   *
   * @param field location field
   */
  private void addConverterLocationField(Field field) throws SalesforceException {
    fieldValueConverterService
      .addConverterForField(field.getName(), valueConverterFactory
        .createComplexTypeValueConverter(createForLocation()));
  }

  /**
   * Creates the {@link FieldValueConverterService} containing the converters for a geolocation field
   */
  private FieldValueConverterService createForLocation() throws SalesforceException {
    return createForComponentFields(getFieldsForLocation());
  }

  /**
   * Returns the fields for an geolocation and their corresponding type
   */
  private List<Field> getFieldsForLocation() {
    // Geolocation components, both DOUBLE.
    return asList(createFieldManually("latitude", DOUBLE),
                  createFieldManually("longitude", DOUBLE));
  }

  /**
   * Add the converter for the reference field. It adds a String converter for the field and creates the
   * necessary FieldValueConverters for the reference type.
   *
   * @param field reference field
   */
  private void addConverterReferenceField(Field field) throws SalesforceException {

    // The reference field itself holds an id and keeps a String converter. The related record gets
    // its own entry under the relationship name.
    fieldValueConverterService
      .addConverterForField(field.getName(), valueConverterFactory
        .createStringValueConverter());

    for (String referencedType : field.getReferenceTo()) {
      FieldValueConverterService fieldValueConverterServiceFromCache =
        fieldValueConverterServiceCache.get(referencedType);
      // Without a relationship name, the referenced type name is used. A polymorphic field
      // registers every target under the same name.
      String relationshipName =
        field.getRelationshipName() != null ? field.getRelationshipName()
          : referencedType;

      // On a cache hit the existing service is wrapped without a new describe.
      if (fieldValueConverterServiceFromCache == null) {
        // Creates a new FieldValueConverterServiceFactory with a new ValueConverterFactory
        FieldValueConverterServiceFactory fieldValueConverterServiceFactory =
          new FieldValueConverterServiceFactory(new ValueConverterFactory(),
                                                metadataService,
                                                fieldValueConverterServiceCache,
                                                depthForFindingConverters);
        FieldValueConverterService referenceFieldValueConverterService =
          fieldValueConverterServiceFactory.create(referencedType);

        // Just in case null is returned do not insert it
        if (referenceFieldValueConverterService != null) {
          // Add the converter for the relationship
          ValueConverter referencedTypeValueConverter =
            valueConverterFactory
              .createComplexTypeValueConverter(referenceFieldValueConverterService);

          fieldValueConverterService.addConverterForField(relationshipName, referencedTypeValueConverter);

        }
      } else {

        // Add the converter for the relationship
        fieldValueConverterService.addConverterForField(relationshipName,
                                                        valueConverterFactory
                                                          .createComplexTypeValueConverter(fieldValueConverterServiceFromCache));
      }
    }
  }

}
