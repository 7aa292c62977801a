/*
 * Picks a metadata enricher for each Salesforce field type when building output metadata for one
 * SObject type. createMetadataEnricher returns an empty enricher for a null field or a null type,
 * and otherwise switches on the type to build an enricher from the field and the shared
 * DynamicObjectBuilderManager. The mapping matches the input factory except that ADDRESS and
 * LOCATION get dedicated enrichers here instead of empty ones. BASE64 is again delegated to
 * MetadataUtil with the SObject type, the only case that needs it.
 */
package org.mule.extension.salesforce.internal.metadata.util.enricher;

import org.mule.extension.salesforce.api.metadata.DescribeSObjectResult.Field;
import org.mule.extension.salesforce.internal.metadata.util.DynamicObjectBuilderManager;
import org.mule.extension.salesforce.internal.metadata.util.MetadataUtil;

/**
 * Generates the {@link MetadataEnricher} instances for all the possible types of {@link Field}s that exist in the Salesforce API.
 * 
 */
public class OutputMetadataEnricherFactory implements MetadataEnricherFactory {

  /**
   * Set only in the constructor and read by every enricher this factory creates, so one instance
   * is tied to one SObject type.
   */
  private DynamicObjectBuilderManager dynamicObjectBuilderManager;
  private String sObjectType;

  public OutputMetadataEnricherFactory(DynamicObjectBuilderManager dynamicObjectBuilderManager, String sObjectType) {
    this.dynamicObjectBuilderManager = dynamicObjectBuilderManager;
    this.sObjectType = sObjectType;
  }

  /**
   * Based on the different types of {@link Field}, instantiates the correct {@link MetadataEnricher}.
   * 
   * @param field containing the type for which a {@link MetadataEnricher} is going to be instantiated.
   * @return a concrete {@link MetadataEnricher} corresponding to the given {@link Field}.
   */
  @Override
  public MetadataEnricher createMetadataEnricher(Field field) {
    // Guards the switch below, which would throw a NullPointerException on a null type.
    if (field == null || field.getType() == null) {
      return new EmptyMetadataEnricher();
    } else {
      return createMetadataEnricherBasedOnFieldType(field);
    }
  }

  private MetadataEnricher createMetadataEnricherBasedOnFieldType(Field field) {

    MetadataEnricher metadataEnricher = null;

    switch (field.getType()) {
      case DOUBLE:
        metadataEnricher = new DoubleMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      case INT:
        metadataEnricher = new IntegerMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      case LONG:
        metadataEnricher = new LongMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      // BASE64 alone is built through MetadataUtil and receives the SObject type as well as the
      // field.
      case BASE64:
        metadataEnricher = MetadataUtil.base64Enrich(sObjectType, dynamicObjectBuilderManager, field);
        break;
      // The three choice-list types share one enum enricher.
      case COMBOBOX:
      case MULTIPICKLIST:
      case PICKLIST:
        metadataEnricher = new EnumMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      case ANYTYPE:
        metadataEnricher = new PojoMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      // Address fields get their own enricher on output, whereas the input factory skips them with
      // an empty one.
      case ADDRESS:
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
      case TIME:
        metadataEnricher = new TimeMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      case BOOLEAN:
        metadataEnricher = new BooleanMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      // Location fields get their own enricher here too, unlike on input.
      case LOCATION:
        metadataEnricher = new LocationMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      // Every text-like type, including currency, percent, id and JSON, maps to the string
      // enricher.
      case COMPLEXVALUE:
      case STRING:
      case CURRENCY:
      case DATACATEGORYGROUPREFERENCE:
      case EMAIL:
      case ENCRYPTEDSTRING:
      case ID:
      case PERCENT:
      case PHONE:
      case TEXTAREA:
      case URL:
      case JSON:
        metadataEnricher = new StringMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      // Types not listed fall back to an empty enricher instead of failing.
      default:
        metadataEnricher = new EmptyMetadataEnricher();
        break;
    }
    return metadataEnricher;
  }
}
