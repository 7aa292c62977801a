/*
 * Picks, for each described field, the enricher that adds it to the input metadata, based on the
 * field's type. Every enricher built shares the manager given at construction. Unlike the output
 * factory, ADDRESS and LOCATION fields get no entry here. A null field, a field without a type, or
 * a type not listed in the switch all get an EmptyMetadataEnricher.
 */
package org.mule.extension.salesforce.internal.metadata.util.enricher;

import org.mule.extension.salesforce.api.metadata.DescribeSObjectResult;
import org.mule.extension.salesforce.internal.metadata.util.DynamicObjectBuilderManager;
import org.mule.extension.salesforce.internal.metadata.util.MetadataUtil;

public class InputMetadataEnricherFactory implements MetadataEnricherFactory {

  private final DynamicObjectBuilderManager dynamicObjectBuilderManager;
  /**
   * This is read only by the BASE64 case, where MetadataUtil receives it.
   */
  private final String sObjectType;

  public InputMetadataEnricherFactory(DynamicObjectBuilderManager dynamicObjectBuilderManager, String sObjectType) {
    this.dynamicObjectBuilderManager = dynamicObjectBuilderManager;
    this.sObjectType = sObjectType;
  }

  @Override
  public MetadataEnricher createMetadataEnricher(DescribeSObjectResult.Field field) {
    // This guard is needed because switching on a null type would throw NullPointerException.
    if (field != null && field.getType() != null) {
      return createMetadataEnricherBasedOnFieldType(field);
    }
    return new EmptyMetadataEnricher();
  }

  private MetadataEnricher createMetadataEnricherBasedOnFieldType(DescribeSObjectResult.Field field) {
    MetadataEnricher metadataEnricher = null;

    switch (field.getType()) {
      case BASE64:
        // BASE64 is the only case whose enricher is built by MetadataUtil and that depends on the
        // sObject type.
        metadataEnricher = MetadataUtil.base64Enrich(sObjectType, dynamicObjectBuilderManager, field);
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
        // All three picklist kinds are treated the same and become enum entries.
        metadataEnricher = new EnumMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      case ANY_TYPE:
        metadataEnricher = new PojoMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      case ADDRESS:
      case LOCATION:
        // address and location fields add nothing to the input metadata
        metadataEnricher = new EmptyMetadataEnricher();
        break;
      case REFERENCE:
        metadataEnricher = new ReferenceMetadataEnricher(field, dynamicObjectBuilderManager);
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
      // Each of these types, COMPLEX_VALUE included, is added as a plain string.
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
      default:
        // Any type not named above adds nothing to the input metadata.
        metadataEnricher = new EmptyMetadataEnricher();
        break;
    }
    return metadataEnricher;
  }
}
