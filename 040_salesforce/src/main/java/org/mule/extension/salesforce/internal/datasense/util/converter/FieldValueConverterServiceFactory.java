/*
 * Builds, for one Salesforce SObject type, a FieldValueConverterService that maps each field name
 * to a ValueConverter picked from the field's described type. create describes the type through
 * MetadataAPIService, adds a synthetic "type" string field, and then walks the fields and child
 * relationships, writing converters into the service held in the fieldValueConverterService field.
 * Reference fields and child relationships get complex-type converters that wrap another service.
 * That service is built by a new factory which shares the same per-type cache map, so types
 * already registered are reused. Child relationships are followed only while the depth counter is
 * above zero, and it drops by one per level; references pass the depth on unchanged.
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

import org.mule.extension.salesforce.internal.service.MetadataAPIService;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeSObjectDTO;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeSObjectDTO.ChildRelationshipDTO;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeSObjectDTO.FieldDTO;
import org.mule.extension.salesforce.internal.service.dto.metadata.FieldTypeDTO;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FieldValueConverterServiceFactory {
  private static final Logger logger = LoggerFactory.getLogger(FieldValueConverterServiceFactory.class);
  private final ValueConverterFactory valueConverterFactory;
  /**
   * Shared with every factory created during recursion and keyed by SObject type name, so a type
   * registered at any level is visible to all levels.
   */
  private final Map<String, FieldValueConverterService> fieldValueConverterServiceCache;
  /**
   * Owned by this instance only; recursive steps create new factories, so this saves a describe
   * call only when create is called again on the same instance.
   */
  private final Map<String, DescribeSObjectDTO> describedSObjectsCache = new HashMap<>();
  private final MetadataAPIService metadataService;
  /**
   * Per-call working state set by create and read by the private helpers, so one instance should
   * not run two create calls at once.
   */
  private List<FieldDTO> fields;
  private List<ChildRelationshipDTO> childRelationships;
  private String sObjectType;
  private int depthForFindingConverters;
  /**
   * The service that addConverterForField writes into; createForComponentFields swaps it
   * temporarily for nested address and location services.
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
   * For example, an SObject described with fields Name (STRING) and Amount (DOUBLE) ends up with
   * converters for Name, Amount and the synthetic type field. Both STRING fields fall to the
   * switch default and get the unknown-value converter.
   */
  public FieldValueConverterService create(String type) throws SalesforceException {
    sObjectType = type;
    DescribeSObjectDTO describedSObject = getDescribedSObject(type);
    fields = getFields(describedSObject);

    // childRelationships stays null when the depth is zero or less, and the relationship step then
    // does nothing; a root factory built with 1 follows its children, whose factories receive 0
    // and stop there.
    if (depthForFindingConverters > 0) {
      childRelationships = getChildRelationshipsFromDescribedSObject(describedSObject);
    }

    // The build runs twice; each pass fetches the same cached service for sObjectType and adds
    // every converter again, and in the second pass, types cached during the first pass are served
    // from the cache instead of being built.
    createFromFieldsAndChildRelationshipArrays();
    createFromFieldsAndChildRelationshipArrays();
    return fieldValueConverterService;
  }

  private void createFromFieldsAndChildRelationshipArrays() throws SalesforceException {
    createInstanceOfFieldValueConverterServiceImplOrGetItFromCache();
    enhanceFieldValueConverterServiceWithValueConvertersForFields();
    enhanceFieldValueConverterServiceWithValueConvertersForChildRelationships();
  }

  /**
   * The cast means any cached entry that is not a FieldValueConverterServiceImpl raises
   * ClassCastException.
   */
  private void createInstanceOfFieldValueConverterServiceImplOrGetItFromCache() {
    fieldValueConverterService = (FieldValueConverterServiceImpl) fieldValueConverterServiceCache.get(sObjectType);
    if (fieldValueConverterService == null) {
      // The new service is cached before any converter is added, so a referenced or child type
      // that points back to sObjectType finds this partly built service instead of recursing
      // again.
      fieldValueConverterService = new FieldValueConverterServiceImpl();
      fieldValueConverterServiceCache.put(sObjectType, fieldValueConverterService);
    }
  }

  private void enhanceFieldValueConverterServiceWithValueConvertersForFields() throws SalesforceException {
    for (FieldDTO field : fields) {
      if (field == null) {
        continue;
      }
      addConverterForField(field);
    }
  }

  /**
   * A missing relationship name falls back to the child's field name, so every child SObject gets
   * a key.
   */
  private void enhanceFieldValueConverterServiceWithValueConvertersForChildRelationships()
      throws SalesforceException {
    if (childRelationships != null) {
      for (ChildRelationshipDTO childRelationship : childRelationships) {
        if (childRelationship == null) {
          continue;
        }
        String relationshipName = childRelationship.getRelationshipName();
        if (relationshipName == null) {
          relationshipName = childRelationship.getField();
        }
        String referencedType = childRelationship.getChildSObject();
        FieldValueConverterService fieldValueConverterServiceFromCache =
            fieldValueConverterServiceCache.get(referencedType);
        if (fieldValueConverterServiceFromCache == null) {
          // The depth is decremented here, which is what bounds how far child relationships are
          // followed.
          FieldValueConverterServiceFactory fieldValueConverterServiceFactory =
              new FieldValueConverterServiceFactory(new ValueConverterFactory(), metadataService,
                                                    fieldValueConverterServiceCache,
                                                    depthForFindingConverters - 1);

          FieldValueConverterService relationshipFieldValueConverterService =
              fieldValueConverterServiceFactory.create(referencedType);

          if (relationshipFieldValueConverterService != null) {
            ValueConverter referencedTypeValueConverter =
                this.valueConverterFactory
                    .createComplexTypeValueConverter(relationshipFieldValueConverterService);

            fieldValueConverterService.addConverterForField(relationshipName,
                                                            referencedTypeValueConverter);
          }

        } else {

          fieldValueConverterService.addConverterForField(relationshipName,
                                                          this.valueConverterFactory
                                                              .createComplexTypeValueConverter(fieldValueConverterServiceFromCache));
        }
      }
    }
  }

  /**
   * A field whose type is null gets the unknown-value converter rather than reaching the switch.
   */
  private void addConverterForField(FieldDTO field) throws SalesforceException {
    if (field.getType() == null) {
      fieldValueConverterService.addConverterForField(field.getName(),
                                                      this.valueConverterFactory.createUnknownValueConverter());
    } else {
      addConverterBasedOnFieldType(field);
    }
  }

  /**
   * Appends the synthetic "type" string field after the described fields, so even an empty or
   * failed description yields one converter.
   */
  private List<FieldDTO> getFields(DescribeSObjectDTO describedSObject) throws SalesforceException {
    return Stream
        .concat(getFieldsFromDescribedSObject(describedSObject).stream(),
                Stream.of(getTypeField())).collect(Collectors.toList());

  }

  private DescribeSObjectDTO getDescribedSObject(String type) {
    DescribeSObjectDTO describeSObject = describedSObjectsCache.get(type);
    if (describeSObject == null) {
      try {
        // Failures are logged and null is returned without caching, so a later call retries; a
        // null description gives only the synthetic field and no child relationships.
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

  private List<FieldDTO> getFieldsFromDescribedSObject(DescribeSObjectDTO describedSObject) {
    List<FieldDTO> fields = describedSObject == null ? null : describedSObject.getFields();
    fields = fields == null ? new ArrayList<>() : fields;
    return fields;
  }

  private List<ChildRelationshipDTO> getChildRelationshipsFromDescribedSObject(DescribeSObjectDTO describedSObject) {
    List<ChildRelationshipDTO> childRelationshipList =
        describedSObject == null ? null : describedSObject.getChildRelationships();
    childRelationshipList = childRelationshipList == null ? Collections.emptyList() : childRelationshipList;
    return childRelationshipList;
  }

  private FieldDTO getTypeField() {
    FieldDTO field = new FieldDTO();
    field.setName("type");
    field.setType(FieldTypeDTO.STRING);
    return field;
  }

  /**
   * Type values not listed here, including STRING, go to the default branch and get the
   * unknown-value converter.
   */
  private void addConverterBasedOnFieldType(FieldDTO field) throws SalesforceException {
    switch (field.getType()) {
      case DOUBLE:
        fieldValueConverterService.addConverterForField(field.getName(),
                                                        this.valueConverterFactory
                                                            .createDoubleValueConverter());
        break;
      case INTEGER:
        fieldValueConverterService.addConverterForField(field.getName(),
                                                        this.valueConverterFactory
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
        fieldValueConverterService.addConverterForField(field.getName(),
                                                        this.valueConverterFactory
                                                            .createDateValueConverter());
        break;
      case DATETIME:
        fieldValueConverterService.addConverterForField(field.getName(),
                                                        this.valueConverterFactory
                                                            .createDateTimeValueConverter());

        break;
      case BOOLEAN:
        fieldValueConverterService.addConverterForField(field.getName(),
                                                        this.valueConverterFactory
                                                            .createBooleanValueConverter());

        break;
      case BASE64:
        addConverterBase64Field(field);
        break;
      default:
        fieldValueConverterService.addConverterForField(field.getName(),
                                                        this.valueConverterFactory
                                                            .createUnknownValueConverter());
        break;

    }
  }

  private void addConverterAddressField(FieldDTO field) throws SalesforceException {
    fieldValueConverterService.addConverterForField(field.getName(),
                                                    this.valueConverterFactory
                                                        .createComplexTypeValueConverter(createForAddress()));
  }

  /**
   * Base64 content is converted as base64 only on the Attachment type; on every other type the
   * value goes through the string converter.
   */
  private void addConverterBase64Field(FieldDTO field) throws SalesforceException {
    if (sObjectType != null && sObjectType.equals("Attachment")) {
      fieldValueConverterService.addConverterForField(field.getName(),
                                                      this.valueConverterFactory
                                                          .createBase64ValueConverter());
    } else {
      fieldValueConverterService.addConverterForField(field.getName(),
                                                      this.valueConverterFactory
                                                          .createStringValueConverter());
    }

  }

  private FieldValueConverterService createForAddress() throws SalesforceException {
    return createForComponentFields(getFieldsForAddress());
  }

  /**
   * Creates a separate {@link FieldValueConverterService} holding converters for the given component fields
   */
  private FieldValueConverterService createForComponentFields(List<FieldDTO> componentFields) throws SalesforceException {
    // Points the shared field at a fresh service so addConverterForField writes component
    // converters there instead of into the SObject's own service. The finally block restores the
    // parent even when a converter throws. The nested service is never cached. For an address,
    // latitude and longitude get double converters and the other seven STRING components get
    // unknown-value converters.
    FieldValueConverterServiceImpl parentService = fieldValueConverterService;
    fieldValueConverterService = new FieldValueConverterServiceImpl();
    try {
      for (FieldDTO componentField : componentFields) {
        addConverterForField(componentField);
      }
      return fieldValueConverterService;
    } finally {
      fieldValueConverterService = parentService;
    }
  }

  private List<FieldDTO> getFieldsForAddress() {
    return Arrays.asList(createFieldManually("city", FieldTypeDTO.STRING),
                         createFieldManually("country", FieldTypeDTO.STRING),
                         createFieldManually("countryCode", FieldTypeDTO.STRING),
                         createFieldManually("latitude", FieldTypeDTO.DOUBLE),
                         createFieldManually("longitude", FieldTypeDTO.DOUBLE),
                         createFieldManually("postalCode", FieldTypeDTO.STRING),
                         createFieldManually("state", FieldTypeDTO.STRING),
                         createFieldManually("stateCode", FieldTypeDTO.STRING),
                         createFieldManually("street", FieldTypeDTO.STRING));
  }

  private FieldDTO createFieldManually(String name, FieldTypeDTO fieldType) {
    FieldDTO field = new FieldDTO();
    field.setName(name);
    field.setType(fieldType);
    return field;
  }

  private void addConverterLocationField(FieldDTO field) throws SalesforceException {
    fieldValueConverterService.addConverterForField(field.getName(),
                                                    this.valueConverterFactory
                                                        .createComplexTypeValueConverter(createForLocation()));
  }

  private FieldValueConverterService createForLocation() throws SalesforceException {
    return createForComponentFields(getFieldsForLocation());
  }


  /**
   * Location values carry only the two DOUBLE coordinates, so each gets the double converter.
   */
  private List<FieldDTO> getFieldsForLocation() {
    return Arrays.asList(createFieldManually("latitude", FieldTypeDTO.DOUBLE),
                         createFieldManually("longitude", FieldTypeDTO.DOUBLE));
  }

  /**
   * The reference field itself gets a string converter under its own name, while the related
   * record's fields are registered under the relationship name.
   */
  private void addConverterReferenceField(FieldDTO field) throws SalesforceException {
    fieldValueConverterService.addConverterForField(field.getName(),
                                                    this.valueConverterFactory
                                                        .createStringValueConverter());

    for (String referencedType : field.getReferenceTo()) {
      FieldValueConverterService fieldValueConverterServiceFromCache = fieldValueConverterServiceCache.get(referencedType);
      // Without a relationship name, each referenced type is registered under its own type name;
      // with one, every referenced type uses that same key.
      String relationshipName =
          field.getRelationshipName() != null ? field.getRelationshipName() : referencedType;

      if (fieldValueConverterServiceFromCache == null) {
        // The depth is passed on unchanged, so chains of references stop only when a referenced
        // type is already in the shared cache, which holds it from before its own fields are
        // processed.
        FieldValueConverterServiceFactory fieldValueConverterServiceFactory =
            new FieldValueConverterServiceFactory(new ValueConverterFactory(), metadataService,
                                                  fieldValueConverterServiceCache,
                                                  depthForFindingConverters);

        FieldValueConverterService referenceFieldValueConverterService =
            fieldValueConverterServiceFactory.create(referencedType);

        if (referenceFieldValueConverterService != null) {
          ValueConverter referencedTypeValueConverter =
              this.valueConverterFactory
                  .createComplexTypeValueConverter(referenceFieldValueConverterService);

          fieldValueConverterService.addConverterForField(relationshipName,
                                                          referencedTypeValueConverter);
        }

      } else {

        fieldValueConverterService.addConverterForField(relationshipName,
                                                        this.valueConverterFactory
                                                            .createComplexTypeValueConverter(fieldValueConverterServiceFromCache));
      }

    }


  }

}
