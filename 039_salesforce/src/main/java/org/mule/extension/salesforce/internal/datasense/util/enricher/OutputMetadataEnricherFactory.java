/*
 * Selects the output-side enricher for a field by its declared type and binds each enricher to the
 * builder manager given at construction. Null fields, fields with no type and unlisted types all
 * get an EmptyMetadataEnricher. Reference fields also receive the creator, the metadata service
 * and the current reference level, so they can build nested factories for the referenced SObject.
 * Base64 fields are split by the SObject type name held here.
 */
package org.mule.extension.salesforce.internal.datasense.util.enricher;

import com.sforce.soap.partner.Field;

import org.mule.extension.salesforce.internal.datasense.util.DynamicObjectBuilderManager;
import org.mule.extension.salesforce.internal.service.MetadataService;

public class OutputMetadataEnricherFactory implements MetadataEnricherFactory {

  private final MetadataEnricherFactoryCreator metadataEnricherFactoryCreator;
  private final MetadataService metadataService;
  private DynamicObjectBuilderManager dynamicObjectBuilderManager;
  private String sObjectType;
  /**
   * Forwarded unchanged to each reference enricher created here; this factory never changes it.
   */
  private Integer referenceLevel;

  public OutputMetadataEnricherFactory(DynamicObjectBuilderManager dynamicObjectBuilderManager, String sObjectType,
                                       MetadataEnricherFactoryCreator metadataEnricherFactoryCreator,
                                       MetadataService metadataService, Integer referenceLevel) {
    this.dynamicObjectBuilderManager = dynamicObjectBuilderManager;
    this.sObjectType = sObjectType;
    this.metadataEnricherFactoryCreator = metadataEnricherFactoryCreator;
    this.metadataService = metadataService;
    this.referenceLevel = referenceLevel;
  }


  @Override
  public MetadataEnricher createMetadataEnricher(Field field) {
    // The null check comes first so that the later getType call cannot fail on a missing field.
    return field == null ? new EmptyMetadataEnricher() : createMetadataEnricherBasedOnField(field);
  }

  private MetadataEnricher createMetadataEnricherBasedOnField(Field field) {
    // A null type has to be filtered out here, because a switch on a null enum value throws
    // NullPointerException.
    return field.getType() == null ? new EmptyMetadataEnricher() : createMetadataEnricherBasedOnFieldType(field);
  }

  private MetadataEnricher createMetadataEnricherBasedOnFieldType(Field field) {
    MetadataEnricher metadataEnricher = null;
    switch (field.getType()) {
      case _double:
        metadataEnricher = new DoubleMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      case _int:
        metadataEnricher = new IntegerMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      case base64:
        metadataEnricher = base64Enrich(metadataEnricher, field);
        break;
      // All three picklist-style types share the enum enricher.
      case combobox:
      case multipicklist:
      case picklist:
        metadataEnricher = new EnumMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      case anyType:
        metadataEnricher = new PojoMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      case address:
        metadataEnricher = new AddressMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      // Only reference fields get the creator and the metadata service, which they need to expand
      // the referenced SObject.
      case reference:
        metadataEnricher = new OutputReferenceMetadataEnricher(field, dynamicObjectBuilderManager,
                                                               metadataEnricherFactoryCreator, metadataService, referenceLevel);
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
      case location:
        metadataEnricher = new LocationMetadataEnricher(field, dynamicObjectBuilderManager);
        break;
      // All of these types become plain string entries.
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
      // Any type not listed above falls back to EmptyMetadataEnricher, the same result as a null
      // field.
      default:
        metadataEnricher = new EmptyMetadataEnricher();
        break;
    }
    return metadataEnricher;
  }

  /**
   * Only the Body field of the Attachment SObject is treated as a POJO. For example,
   * Attachment.Body yields PojoMetadataEnricher, while Document.Body or Attachment.Name yields
   * StringMetadataEnricher.
   */
  public MetadataEnricher base64Enrich(MetadataEnricher metadataEnricher, Field field) {
    // The null check on sObjectType lets a factory built without a type name fall through to the
    // string case; the comparisons are case-sensitive.
    if (sObjectType != null && sObjectType.equals("Attachment") && field.getName().equals("Body")) {
      metadataEnricher = new PojoMetadataEnricher(field, dynamicObjectBuilderManager);
    } else {
      metadataEnricher = new StringMetadataEnricher(field, dynamicObjectBuilderManager);
    }
    return metadataEnricher;
  }
}
