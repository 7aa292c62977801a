/*
 * Picks, for one field, the enricher that records the field's type in the shared builder manager.
 * A null field, or a field without a type, yields an empty enricher. Otherwise the field's type
 * selects the enricher, and base64 fields are split between pojo and string by object type and
 * field name. Reference fields get an enricher that also receives the creator and the field
 * finder, so it can build factories for the referenced objects.
 */
package org.mule.extension.salesforce.internal.datasense.util.enricher;

import org.mule.extension.salesforce.internal.datasense.util.DynamicObjectBuilderManager;
import org.mule.extension.salesforce.internal.datasense.util.FieldFinder;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeSObjectDTO.FieldDTO;

public class InputMetadataEnricherFactory implements MetadataEnricherFactory {

  private final MetadataEnricherFactoryCreator metadataEnricherFactoryCreator;
  private final DynamicObjectBuilderManager dynamicObjectBuilderManager;
  private final FieldFinder fieldFinder;
  /**
   * Name of the object whose fields are described; it is read only to single out the Attachment
   * Body field and may be null.
   */
  private final String sObjectType;

  public InputMetadataEnricherFactory(MetadataEnricherFactoryCreator metadataEnricherFactoryCreator, FieldFinder fieldFinder,
                                      DynamicObjectBuilderManager dynamicObjectBuilderManager, String sObjectType) {
    this.dynamicObjectBuilderManager = dynamicObjectBuilderManager;
    this.sObjectType = sObjectType;
    this.fieldFinder = fieldFinder;
    this.metadataEnricherFactoryCreator = metadataEnricherFactoryCreator;
  }

  /**
   * The null checks run before the switch, because switching on a null enum value would throw a
   * NullPointerException.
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
      case BASE64:
        metadataEnricher = base64Enrich(field);
        break;
      case DOUBLE:
        metadataEnricher = new DoubleMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      case INTEGER:
        metadataEnricher = new IntegerMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      case COMBOBOX:
      case MULTIPICKLIST:
      case PICKLIST:
        metadataEnricher = new EnumMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      case ANY_TYPE:
        metadataEnricher = new PojoMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      // Here address and location fields get an empty enricher, unlike in the output factory,
      // which gives them typed enrichers.
      case ADDRESS:
      case LOCATION:
        metadataEnricher = new EmptyMetadataEnricher();
        break;
      // The creator is passed along so that, for custom reference fields, each referenced object
      // gets a factory of its own.
      case REFERENCE:
        metadataEnricher =
            new InputReferenceMetadataEnricher(metadataEnricherFactoryCreator, fieldFinder, field, dynamicObjectBuilderManager);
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
      // Every type in this group is described as a plain string.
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
      // Any type not listed above gets an empty enricher.
      default:
        metadataEnricher = new EmptyMetadataEnricher();
        break;
    }

    return metadataEnricher;
  }


  /**
   * Only the Body field of an Attachment becomes a pojo. For example, "Attachment"/"Body" gives a
   * pojo enricher, while "Document"/"Body" or "Attachment"/"Name" gives a string one, and so does
   * a null sObjectType.
   */
  public MetadataEnricher base64Enrich(FieldDTO field) {
    MetadataEnricher metadataEnricher;
    if (sObjectType != null && sObjectType.equals("Attachment") && field.getName().equals("Body")) {
      metadataEnricher = new PojoMetadataEnricher(field, dynamicObjectBuilderManager);
    } else {
      metadataEnricher = new StringMetadataEnricher(field, dynamicObjectBuilderManager);
    }
    return metadataEnricher;
  }

}
