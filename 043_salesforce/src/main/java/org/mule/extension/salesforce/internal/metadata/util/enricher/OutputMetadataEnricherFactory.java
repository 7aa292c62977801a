/*
 * Picks, for each described field, the enricher that adds it to the output metadata. It maps types
 * the same way as the input factory, except that ADDRESS and LOCATION get their own enrichers here
 * instead of nothing. Both fields are set only in the constructor, although they are not final. A
 * null field, a field without a type, or an unlisted type yields an EmptyMetadataEnricher.
 */
package org.mule.extension.salesforce.internal.metadata.util.enricher;

import org.mule.extension.salesforce.api.metadata.DescribeSObjectResult;
import org.mule.extension.salesforce.internal.metadata.util.DynamicObjectBuilderManager;
import org.mule.extension.salesforce.internal.metadata.util.MetadataUtil;

public class OutputMetadataEnricherFactory implements MetadataEnricherFactory {

  private DynamicObjectBuilderManager dynamicObjectBuilderManager;
  private String sObjectType;

  public OutputMetadataEnricherFactory(DynamicObjectBuilderManager dynamicObjectBuilderManager, String sObjectType) {
    this.dynamicObjectBuilderManager = dynamicObjectBuilderManager;
    this.sObjectType = sObjectType;
  }

  @Override
  public MetadataEnricher createMetadataEnricher(DescribeSObjectResult.Field field) {
    // Without this check, the switch on a null type would throw NullPointerException.
    if (field != null && field.getType() != null) {
      return createMetadataEnricherBasedOnFieldType(field);
    }
    return new EmptyMetadataEnricher();
  }

  private MetadataEnricher createMetadataEnricherBasedOnFieldType(DescribeSObjectResult.Field field) {
    MetadataEnricher metadataEnricher = null;

    switch (field.getType()) {
      case DOUBLE:
        metadataEnricher = new DoubleMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      case INTEGER:
        metadataEnricher = new IntegerMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      case BASE64:
        // This is the only use of sObjectType: MetadataUtil receives it along with the manager and
        // field.
        metadataEnricher = MetadataUtil.base64Enrich(sObjectType, dynamicObjectBuilderManager, field);
        break;
      case COMBOBOX:
      case MULTIPICKLIST:
      case PICKLIST:
        metadataEnricher = new EnumMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      case ANY_TYPE:
        metadataEnricher = new PojoMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      case ADDRESS:
        // ADDRESS gets this enricher only in the output factory. The input factory maps ADDRESS to
        // an empty enricher.
        metadataEnricher = new AddressMetadataEnricher(field, dynamicObjectBuilderManager);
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
      case LOCATION:
        // LOCATION is likewise output-only; the input factory gives it no entry.
        metadataEnricher = new LocationMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      // Each of these types is added as a plain string, matching the input factory.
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
        // Any type not named above adds nothing to the output metadata.
        metadataEnricher = new EmptyMetadataEnricher();
        break;
    }
    return metadataEnricher;
  }


}
