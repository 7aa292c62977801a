/*
 * Picks a metadata enricher for each Salesforce field type when building input metadata for one
 * SObject type. createMetadataEnricher screens out a null field or a field with no type, then a
 * switch maps each type to an enricher built from the field and the shared
 * DynamicObjectBuilderManager. BASE64 is the one case that also needs the SObject type, which is
 * why the factory keeps it. ADDRESS and LOCATION get an empty enricher here, while the output
 * factory gives them enrichers of their own.
 */
package org.mule.extension.salesforce.internal.metadata.util.enricher;

import org.mule.extension.salesforce.api.metadata.DescribeSObjectResult.Field;
import org.mule.extension.salesforce.internal.metadata.util.DynamicObjectBuilderManager;
import org.mule.extension.salesforce.internal.metadata.util.MetadataUtil;

/**
 * Generates The {@link MetadataEnricher} instances for all the possible types of {@link Field}s that exist in the Salesforce
 * API.
 */
public class InputMetadataEnricherFactory implements MetadataEnricherFactory {

  /**
   * Both fields are fixed at construction and reused for every field this factory handles, so one
   * factory serves one SObject type.
   */
  private final DynamicObjectBuilderManager dynamicObjectBuilderManager;
  private final String sObjectType;

  public InputMetadataEnricherFactory(DynamicObjectBuilderManager dynamicObjectBuilderManager, String sObjectType) {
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
    // Without this guard the switch on a null type would throw a NullPointerException, so a
    // missing field or type gets an empty enricher.
    if (field == null || field.getType() == null) {
      return new EmptyMetadataEnricher();
    } else {
      return createMetadataEnricherBasedOnFieldType(field);
    }
  }

  private MetadataEnricher createMetadataEnricherBasedOnFieldType(Field field) {

    MetadataEnricher metadataEnricher = null;

    switch (field.getType()) {
      // The BASE64 enricher is delegated to MetadataUtil, and it alone takes the SObject type as
      // well as the field.
      case BASE64:
        metadataEnricher = MetadataUtil.base64Enrich(sObjectType, dynamicObjectBuilderManager, field);
        break;
      case DOUBLE:
        metadataEnricher = new DoubleMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      case INT:
        metadataEnricher = new IntegerMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      case LONG:
        metadataEnricher = new LongMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      // Combobox, multipicklist and picklist fields all share the enum enricher.
      case COMBOBOX:
      case MULTIPICKLIST:
      case PICKLIST:
        metadataEnricher = new EnumMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      case ANYTYPE:
        metadataEnricher = new PojoMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      // Input metadata adds nothing for compound address and location fields, unlike the output
      // factory.
      case ADDRESS:
      case LOCATION:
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
      case TIME:
        metadataEnricher = new TimeMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      case BOOLEAN:
        metadataEnricher = new BooleanMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      // Text-like types, including currency, percent, id and JSON, all go to the string enricher.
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
      case JSON:
      case URL:
        metadataEnricher = new StringMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      // Any type not listed above gets an empty enricher rather than an error.
      default:
        metadataEnricher = new EmptyMetadataEnricher();
        break;
    }

    return metadataEnricher;
  }
}
