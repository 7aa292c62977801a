/*
 * Picks, for one field, the enricher that records its type in the builder manager. It follows the
 * same null rules and type mapping as the input factory, with three differences: address and
 * location fields get their own typed enrichers, and reference fields get an output reference
 * enricher. That reference enricher receives the creator, the metadata service and the reference
 * level, so it can obtain factories for referenced objects.
 */
package org.mule.extension.salesforce.internal.datasense.util.enricher;

import org.mule.extension.salesforce.internal.datasense.util.DynamicObjectBuilderManager;
import org.mule.extension.salesforce.internal.service.MetadataAPIService;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeSObjectDTO.FieldDTO;

public class OutputMetadataEnricherFactory implements MetadataEnricherFactory {

  private final MetadataEnricherFactoryCreator metadataEnricherFactoryCreator;
  private final MetadataAPIService metadataService;
  private DynamicObjectBuilderManager dynamicObjectBuilderManager;
  private String sObjectType;
  /**
   * Passed unchanged to each reference enricher; this class neither reads nor changes it.
   */
  private Integer referenceLevel;

  public OutputMetadataEnricherFactory(DynamicObjectBuilderManager dynamicObjectBuilderManager, String sObjectType,
                                       MetadataEnricherFactoryCreator metadataEnricherFactoryCreator,
                                       MetadataAPIService metadataService,
                                       Integer referenceLevel) {
    this.dynamicObjectBuilderManager = dynamicObjectBuilderManager;
    this.sObjectType = sObjectType;
    this.metadataEnricherFactoryCreator = metadataEnricherFactoryCreator;
    this.metadataService = metadataService;
    this.referenceLevel = referenceLevel;
  }

  /**
   * A null field, or a field with a null type, yields an empty enricher, which keeps the switch
   * below away from a null enum value that would throw.
   */
  public MetadataEnricher createMetadataEnricher(FieldDTO field) {
    return field == null ? new EmptyMetadataEnricher() : createMetadataEnricherBasedOnField(field);
  }

  private MetadataEnricher createMetadataEnricherBasedOnField(FieldDTO field) {
    return field.getType() == null ? new EmptyMetadataEnricher() : createMetadataEnricherBasedOnFieldType(field);
  }


  private MetadataEnricher createMetadataEnricherBasedOnFieldType(FieldDTO field) {
    MetadataEnricher metadataEnricher = null;
    switch (field.getType()) {
      case DOUBLE:
        metadataEnricher = new DoubleMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      case INTEGER:
        metadataEnricher = new IntegerMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      // The metadataEnricher passed here is still null, and base64Enrich overwrites it in both
      // branches.
      case BASE64:
        metadataEnricher = base64Enrich(metadataEnricher, field);
        break;
      case COMBOBOX:
      case MULTIPICKLIST:
      case PICKLIST:
        metadataEnricher = new EnumMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      case ANY_TYPE:
        metadataEnricher = new PojoMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      // Unlike in the input factory, address and location fields each get a typed enricher here.
      case ADDRESS:
        metadataEnricher = new AddressMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      // Reference fields also carry the creator, the metadata service and the reference level.
      case REFERENCE:
        metadataEnricher =
            new OutputReferenceMetadataEnricher(field, dynamicObjectBuilderManager, metadataEnricherFactoryCreator,
                                                metadataService, referenceLevel);
        break;
      case DATE:
        metadataEnricher = new DateMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      case DATETIME:
        metadataEnricher = new DateTimeMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      case BOOLEAN:
        metadataEnricher = new BooleanMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      case LOCATION:
        metadataEnricher = new LocationMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      case COMPLEX_VALUE:
      case STRING:
      case CURRENCY:
      case DATA_CATEGORY_GROUP_REF:
      case EMAIL:
      case ENCRIPTED_STRING:
      case ID:
      case PERCENT:
      case PHONE:
      case TEXTAREA:
      case URL:
        metadataEnricher = new StringMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      // Types not listed get an empty enricher; this last label needs no break.
      default:
        metadataEnricher = new EmptyMetadataEnricher();
    }

    return metadataEnricher;
  }


  /**
   * The enricher argument is ignored, and the result depends only on the object type and field
   * name. For example, Attachment with Body gives a pojo enricher, while any other pair, or a null
   * object type, gives a string enricher.
   */
  public MetadataEnricher base64Enrich(MetadataEnricher metadataEnricher, FieldDTO field) {
    if (sObjectType != null && sObjectType.equals("Attachment") && field.getName().equals("Body")) {
      metadataEnricher = new PojoMetadataEnricher(field, dynamicObjectBuilderManager);
    } else {
      metadataEnricher = new StringMetadataEnricher(field, dynamicObjectBuilderManager);
    }
    return metadataEnricher;
  }
}
