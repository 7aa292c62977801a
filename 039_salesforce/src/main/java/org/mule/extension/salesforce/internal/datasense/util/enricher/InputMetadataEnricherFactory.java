/*
 * Picks the enricher that describes one SObject field in input metadata, based on the field's
 * type. Each enricher it makes writes into the same builder manager, so enrichers created for one
 * object all add to one shared structure. Null fields, fields with no type and unmatched types get
 * an enricher that only logs a warning. Reference fields get an enricher that also receives the
 * factory creator and field finder, so related objects can be described too.
 */
package org.mule.extension.salesforce.internal.datasense.util.enricher;

import com.sforce.soap.partner.Field;

import org.mule.extension.salesforce.internal.datasense.util.DynamicObjectBuilderManager;
import org.mule.extension.salesforce.internal.datasense.util.FieldFinder;

/**
 * Default factory for creating creators {@link MetadataEnricher}
 */
public class InputMetadataEnricherFactory implements MetadataEnricherFactory {

  /**
   * Handed to reference enrichers so they can build factories of their own.
   */
  private final MetadataEnricherFactoryCreator metadataEnricherFactoryCreator;
  private final DynamicObjectBuilderManager dynamicObjectBuilderManager;
  private final FieldFinder fieldFinder;
  /**
   * Consulted only for base64 fields, to single out the Attachment body.
   */
  private final String sObjectType;

  public InputMetadataEnricherFactory(MetadataEnricherFactoryCreator metadataEnricherFactoryCreator,
                                      FieldFinder fieldFinder,
                                      DynamicObjectBuilderManager dynamicObjectBuilderManager,
                                      String sObjectType) {
    this.dynamicObjectBuilderManager = dynamicObjectBuilderManager;
    this.sObjectType = sObjectType;
    this.fieldFinder = fieldFinder;
    this.metadataEnricherFactoryCreator = metadataEnricherFactoryCreator;
  }

  /**
   * Creates the appropriate implementation of {@link MetadataEnricher} based on field's metadata type
   *
   * @param field the field who's MetadataType is going to be used in order to determine the actual implementation of {@link MetadataEnricher} to use
   * @return an implementation of {@link MetadataEnricher} based on field's metadata type
   */
  @Override
  public MetadataEnricher createMetadataEnricher(Field field) {
    // A null field gives the no-op enricher instead of a NullPointerException further on.
    return field == null ? new EmptyMetadataEnricher() : createMetadataEnricherBasedOnField(field);
  }

  private MetadataEnricher createMetadataEnricherBasedOnField(Field field) {
    // The type must be checked before the switch, because switching on a null enum would throw.
    return field.getType() == null ? new EmptyMetadataEnricher() : createMetadataEnricherBasedOnFieldType(field);
  }

  private MetadataEnricher createMetadataEnricherBasedOnFieldType(Field field) {
    MetadataEnricher metadataEnricher = null;

    switch (field.getType()) {
      case base64:
        metadataEnricher = base64Enrich(field);
        break;
      // Enum constants with a leading underscore mirror type names that are Java keywords.
      case _double:
        metadataEnricher = new DoubleMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      case _int:
        metadataEnricher = new IntegerMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      case combobox:
      // Every restricted-choice field type is described as an enum of its allowed values.
      case multipicklist:
      case picklist:
        metadataEnricher = new EnumMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      case anyType:
        metadataEnricher = new PojoMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      // Address and location fields add nothing to input metadata, even though the base class
      // offers addAsAddress and addAsLocation.
      case address:
      case location:
        metadataEnricher = new EmptyMetadataEnricher();
        break;
      case reference:
        // This is the only branch that passes the factory creator and field finder, which the
        // enricher needs for the object the reference points to.
        metadataEnricher =
            new InputReferenceMetadataEnricher(metadataEnricherFactoryCreator, fieldFinder, field, dynamicObjectBuilderManager);
        break;
      case date:
        metadataEnricher = new DateMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      case datetime:
        metadataEnricher = new DateTimeMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      case _boolean:
        metadataEnricher = new BooleanMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      // All of these textual or numeric-as-text types share the string description, so currency
      // and percent are described as strings here.
      case complexvalue:
      case string:
      case currency:
      case datacategorygroupreference:
      case email:
      case encryptedstring:
      case id:
      case percent:
      case phone:
      case textarea:
      case url:
        metadataEnricher = new StringMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      // Any type not listed, including types added to the enum later, falls back to the no-op
      // enricher.
      default:
        metadataEnricher = new EmptyMetadataEnricher();
        break;
    }
    return metadataEnricher;
  }

  /**
   * Decides how a base64 field is described. Only the Body field of an Attachment object becomes a
   * POJO, and every other base64 field is treated as a string.
   */
  public MetadataEnricher base64Enrich(Field field) {
    MetadataEnricher metadataEnricher;
    // The null check on sObjectType comes first, so a factory built without an object type treats
    // every base64 field as a string, and name matching is case-sensitive.
    if (sObjectType != null && sObjectType.equals("Attachment") && field.getName().equals("Body")) {
      metadataEnricher = new PojoMetadataEnricher(field, dynamicObjectBuilderManager);
    } else {
      metadataEnricher = new StringMetadataEnricher(field, dynamicObjectBuilderManager);
    }
    return metadataEnricher;
  }

}
