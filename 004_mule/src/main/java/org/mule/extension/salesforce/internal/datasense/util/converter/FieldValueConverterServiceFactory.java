/*
 * Builds, for one sObject type, a service that maps each field name to the converter for its raw
 * values, using the type's metadata from the metadata service. create records the type, describes
 * it, gathers its fields plus a synthetic "type" field and, while depth allows, its child
 * relationships, then fills a FieldValueConverterServiceImpl kept in a cache map shared with every
 * nested factory. Reference fields and child relationships recurse through new factory instances,
 * while address and location fields get small component services built on this instance. Per-call
 * state lives in instance fields, so an instance serves one create at a time.
 */
package org.mule.extension.salesforce.internal.datasense.util.converter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;
import org.mule.extension.salesforce.internal.service.MetadataAPIService;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeSObjectDTO;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FieldValueConverterServiceFactory {

  private static final Logger logger = LoggerFactory.getLogger(FieldValueConverterServiceFactory.class);

  /**
   * Supplies the converters put into the service; each nested factory is given its own new
   * ValueConverterFactory.
   */
  private final ValueConverterFactory valueConverterFactory;
  /**
   * Keyed by sObject type and passed to every nested factory, so a type is built once per cache
   * and cycles between types stop at the cached entry.
   */
  private final Map<String, FieldValueConverterService> fieldValueConverterServiceCache;
  /**
   * Per instance, so nested factories start empty and only repeated create calls on this instance
   * hit it; a failed describe stores nothing and is tried again next time.
   */
  private final Map<String, DescribeSObjectDTO> describedSObjectsCache = new HashMap<>();
  private final MetadataAPIService metadataService;
  /**
   * fields, childRelationships and sObjectType hold the current create call's state and are read
   * by the helpers below instead of being passed as arguments.
   */
  private List<DescribeSObjectDTO.FieldDTO> fields;
  private List<DescribeSObjectDTO.ChildRelationshipDTO> childRelationships;
  private String sObjectType;
  /**
   * Remaining levels of child-relationship expansion: reference fields pass it on unchanged, child
   * relationships pass it minus one, and at zero child relationships are not read at all.
   */
  private int depthForFindingConverters;
  /**
   * The service now being filled; createForComponentFields swaps it out briefly so that
   * addConverterForField writes into a component service instead.
   */
  private FieldValueConverterServiceImpl fieldValueConverterService;

  public FieldValueConverterServiceFactory(ValueConverterFactory valueConverterFactory,
                                           MetadataAPIService metadataService,
                                           Map<String, FieldValueConverterService> fieldValueConverterServiceCache,
                                           int maxDepthForFindingConverters) {
    this.valueConverterFactory = valueConverterFactory;
    this.metadataService = metadataService;
    this.fieldValueConverterServiceCache = fieldValueConverterServiceCache;
    this.depthForFindingConverters = maxDepthForFindingConverters;
  }

  /**
   * Returns the cached service for the type; if the describe fails it still returns one, holding
   * at least the "type" converter.
   */
  public FieldValueConverterService create(@Nullable String sObjectType) throws SalesforceException {
    this.sObjectType = sObjectType;
    DescribeSObjectDTO describedSObject = getDescribedSObject(sObjectType);
    this.fields = getFields(describedSObject);
    // At zero, childRelationships keeps its earlier value, null on a fresh instance, so the
    // relationship step does nothing.
    if (depthForFindingConverters > 0) {
      this.childRelationships = getChildRelationshipsFromDescribedSObject(describedSObject);
    }

    createFromFieldsAndChildRelationshipArrays();

    // The second run gets the same service back from the cache and adds every converter again
    // under the same names, replacing the first run's entries; types reached in the first run are
    // cached by now, so their lookups hit the cache instead of building.
    createFromFieldsAndChildRelationshipArrays();

    return fieldValueConverterService;
  }

  private void createFromFieldsAndChildRelationshipArrays() throws SalesforceException {
    createInstanceOfFieldValueConverterServiceImplOrGetItFromCache();

    enhanceFieldValueConverterServiceWithValueConvertersForFields();

    enhanceFieldValueConverterServiceWithValueConvertersForChildRelationships();
  }

  /**
   * The new service enters the cache before any converter is added, so a reference back to this
   * type during recursion finds it and stops instead of recursing without end.
   */
  private void createInstanceOfFieldValueConverterServiceImplOrGetItFromCache() {
    fieldValueConverterService = (FieldValueConverterServiceImpl) fieldValueConverterServiceCache.get(sObjectType);
    if (fieldValueConverterService == null) {
      fieldValueConverterService = new FieldValueConverterServiceImpl();
      fieldValueConverterServiceCache.put(sObjectType, fieldValueConverterService);
    }
  }

  private void enhanceFieldValueConverterServiceWithValueConvertersForFields() throws SalesforceException {
    // Null entries in the metadata list are skipped.
    for (DescribeSObjectDTO.FieldDTO field : fields) {
      if (field != null) {
        addConverterForField(field);
      }
    }
  }

  /**
   * Each child relationship becomes a complex converter wrapping the child type's service, stored
   * under the relationship name or, if that is null, the child's field name.
   */
  private void enhanceFieldValueConverterServiceWithValueConvertersForChildRelationships() throws SalesforceException {
    if (childRelationships != null) {
      for (DescribeSObjectDTO.ChildRelationshipDTO childRelationship : childRelationships) {
        if (childRelationship != null) {
          String relationshipName = childRelationship.getRelationShipName();
          if (relationshipName == null) {
            relationshipName = childRelationship.getField();
          }
          String referencedType = childRelationship.getChildSObject();

          FieldValueConverterService fieldValueConverterServiceFromCache = fieldValueConverterServiceCache.get(referencedType);

          // On a cache miss a factory one level shallower builds the child type; for example, at
          // depth 1 the children are built at depth 0 and read no further child relationships.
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

  /**
   * A null type would make the enum switch in addConverterBasedOnFieldType throw
   * NullPointerException, so it maps to the unknown converter here.
   */
  private void addConverterForField(DescribeSObjectDTO.FieldDTO field) throws SalesforceException {
    if (field.getType() == null) {
      fieldValueConverterService.addConverterForField(field.getName(), valueConverterFactory.createUnknownValueConverter());
    } else {
      addConverterBasedOnFieldType(field);
    }
  }

  /**
   * Builds a new list, for example described fields Id and Name give Id, Name, type; since
   * converters are keyed by name, the synthetic "type" added last replaces any described field of
   * that name.
   */
  private List<DescribeSObjectDTO.FieldDTO> getFields(DescribeSObjectDTO describedSObject) throws SalesforceException {
    return Stream.concat(getFieldsFromDescribedSObject(describedSObject).stream(),
                         Stream.of(getTypeField())).collect(Collectors.toList());
  }

  /**
   * On any exception the error is logged and null is returned; the getters below treat null as no
   * fields and no relationships.
   */
  private DescribeSObjectDTO getDescribedSObject(String sObjectType) {
    DescribeSObjectDTO describeSObject = describedSObjectsCache.get(sObjectType);
    if (describeSObject == null) {
      try {
        describeSObject = metadataService.describeSObject(sObjectType, null);
        describedSObjectsCache.put(sObjectType, describeSObject);
      } catch (Exception e) {
        logger.error("Unable to be retrieve metadata of sObject: {}", sObjectType, e);
      }
    } else {
      logger.debug("Found describedSObject in cache: {}", sObjectType);
    }
    return describeSObject;
  }

  private List<DescribeSObjectDTO.FieldDTO> getFieldsFromDescribedSObject(DescribeSObjectDTO describedSObject) {
    List<DescribeSObjectDTO.FieldDTO> fields = describedSObject == null ? null : describedSObject.getFields();
    // Null metadata lists become an empty list, so the loops need no null check.
    fields = fields == null ? new ArrayList<>() : fields;

    return fields;
  }

  private List<DescribeSObjectDTO.ChildRelationshipDTO> getChildRelationshipsFromDescribedSObject(DescribeSObjectDTO describedSObject) {
    List<DescribeSObjectDTO.ChildRelationshipDTO> childRelationshipList =
        describedSObject == null ? null : describedSObject.getChildRelationships();
    childRelationshipList = childRelationshipList == null ? Collections.emptyList() : childRelationshipList;

    return childRelationshipList;
  }

  private DescribeSObjectDTO.FieldDTO getTypeField() {
    DescribeSObjectDTO.FieldDTO field = new DescribeSObjectDTO.FieldDTO();
    field.setName("type");
    field.setType(DescribeSObjectDTO.FieldDTO.FieldTypeDTO.STRING);

    return field;
  }

  /**
   * STRING and every type without a case here fall to the default and get the unknown converter.
   */
  private void addConverterBasedOnFieldType(DescribeSObjectDTO.FieldDTO field) throws SalesforceException {
    switch (field.getType()) {
      case DOUBLE:
        fieldValueConverterService.addConverterForField(field.getName(), valueConverterFactory.createDoubleValueConverter());
        break;
      case INTEGER:
        fieldValueConverterService.addConverterForField(field.getName(), valueConverterFactory.createIntegerValueConverter());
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
        fieldValueConverterService.addConverterForField(field.getName(), valueConverterFactory.createDateValueConverter());
        break;
      case DATETIME:
        fieldValueConverterService.addConverterForField(field.getName(), valueConverterFactory.createDateTimeValueConverter());
        break;
      case BOOLEAN:
        fieldValueConverterService.addConverterForField(field.getName(), valueConverterFactory.createBooleanValueConverter());
        break;
      case BASE64:
        addConverterBase64Field(field);
        break;
      default:
        fieldValueConverterService.addConverterForField(field.getName(), valueConverterFactory.createUnknownValueConverter());
        break;
    }
  }

  private void addConverterAddressField(DescribeSObjectDTO.FieldDTO field) throws SalesforceException {
    fieldValueConverterService.addConverterForField(field.getName(),
                                                   valueConverterFactory.createComplexTypeValueConverter(createForAddress()));
  }

  private void addConverterBase64Field(DescribeSObjectDTO.FieldDTO field) throws SalesforceException {
    // Base64 fields are decoded as base64 only on "Attachment"; on other types they are handled as
    // strings. The equals check tolerates a null type.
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
  private FieldValueConverterService createForComponentFields(List<DescribeSObjectDTO.FieldDTO> componentFields) throws SalesforceException {
    // addConverterForField writes into the field, so the parent is saved and a fresh service put
    // in its place; the finally restores the parent even if a converter throws. The component
    // service is not cached.
    FieldValueConverterServiceImpl parentService = fieldValueConverterService;
    fieldValueConverterService = new FieldValueConverterServiceImpl();
    try {
      for (DescribeSObjectDTO.FieldDTO componentField : componentFields) {
        addConverterForField(componentField);
      }
      return fieldValueConverterService;
    } finally {
      fieldValueConverterService = parentService;
    }
  }

  /**
   * Nine components: latitude and longitude get double converters, and the STRING ones fall to the
   * unknown converter.
   */
  private List<DescribeSObjectDTO.FieldDTO> getFieldsForAddress() {
    return Arrays.asList(createFieldManually("city", DescribeSObjectDTO.FieldDTO.FieldTypeDTO.STRING),
                         createFieldManually("country", DescribeSObjectDTO.FieldDTO.FieldTypeDTO.STRING),
                         createFieldManually("countryCode", DescribeSObjectDTO.FieldDTO.FieldTypeDTO.STRING),
                         createFieldManually("latitude", DescribeSObjectDTO.FieldDTO.FieldTypeDTO.DOUBLE),
                         createFieldManually("longitude", DescribeSObjectDTO.FieldDTO.FieldTypeDTO.DOUBLE),
                         createFieldManually("postalCode", DescribeSObjectDTO.FieldDTO.FieldTypeDTO.STRING),
                         createFieldManually("state", DescribeSObjectDTO.FieldDTO.FieldTypeDTO.STRING),
                         createFieldManually("stateCode", DescribeSObjectDTO.FieldDTO.FieldTypeDTO.STRING),
                         createFieldManually("street", DescribeSObjectDTO.FieldDTO.FieldTypeDTO.STRING));
  }

  private DescribeSObjectDTO.FieldDTO createFieldManually(String name, DescribeSObjectDTO.FieldDTO.FieldTypeDTO fieldType) {
    DescribeSObjectDTO.FieldDTO field = new DescribeSObjectDTO.FieldDTO();
    field.setName(name);
    field.setType(fieldType);

    return field;
  }

  private void addConverterLocationField(DescribeSObjectDTO.FieldDTO field) throws SalesforceException {
    fieldValueConverterService.addConverterForField(field.getName(),
                                                   valueConverterFactory.createComplexTypeValueConverter(createForLocation()));
  }

  private FieldValueConverterService createForLocation() throws SalesforceException {
    return createForComponentFields(getFieldsForLocation());
  }

  /**
   * Only the two coordinates, both converted as doubles.
   */
  private List<DescribeSObjectDTO.FieldDTO> getFieldsForLocation() {
    return Arrays.asList(createFieldManually("latitude", DescribeSObjectDTO.FieldDTO.FieldTypeDTO.DOUBLE),
                         createFieldManually("longitude", DescribeSObjectDTO.FieldDTO.FieldTypeDTO.DOUBLE));
  }

  /**
   * For example, AccountId referencing Account with relationship name Account gets a string
   * converter under AccountId and a complex converter under Account; with several referenced types
   * sharing one relationship name, the last type's converter stays under that name.
   */
  private void addConverterReferenceField(DescribeSObjectDTO.FieldDTO field) throws SalesforceException {
    fieldValueConverterService.addConverterForField(field.getName(), valueConverterFactory.createStringValueConverter());
    for (String referencedType : field.getReferenceTo()) {

      FieldValueConverterService fieldValueConverterServiceFromCache = fieldValueConverterServiceCache.get(referencedType);
      String relationshipName = field.getRelationshipName() != null ? field.getRelationshipName() : referencedType;
      if (fieldValueConverterServiceFromCache == null) {
        // Depth is passed unchanged, and the recursion still ends because each new type is cached
        // before its fields are walked.
        FieldValueConverterServiceFactory fieldValueConverterServiceFactory =
            new FieldValueConverterServiceFactory(new ValueConverterFactory(), metadataService, fieldValueConverterServiceCache,
                                                  depthForFindingConverters);
        FieldValueConverterService referenceFieldValueConverterService =
            fieldValueConverterServiceFactory.create(referencedType);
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
