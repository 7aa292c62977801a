/*
 * Describes a reference field. It first adds the field itself as a string. For a custom field that
 * lists referenced objects, it also adds one nested object per referenced name, each with its own
 * builder manager, a string member named type, and whatever enricher a fresh factory picks for the
 * field the finder returns. A SalesforceException is logged and ends further nesting, leaving in
 * place what was already added.
 */
package org.mule.extension.salesforce.internal.datasense.util.enricher;

import java.util.List;

import org.mule.extension.salesforce.internal.datasense.util.DynamicObjectBuilderManager;
import org.mule.extension.salesforce.internal.datasense.util.FieldFinder;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeSObjectDTO.FieldDTO;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InputReferenceMetadataEnricher extends AbstractMetadataEnricher {

  private static final Logger logger = LoggerFactory.getLogger(InputReferenceMetadataEnricher.class);

  private static final String OBJECT_TYPE_FIELD = "type";

  private FieldFinder fieldFinder;
  private MetadataEnricherFactoryCreator metadataEnricherFactoryCreator;

  public InputReferenceMetadataEnricher(MetadataEnricherFactoryCreator metadataEnricherFactoryCreator, FieldFinder fieldFinder,
                                        FieldDTO field, DynamicObjectBuilderManager dynamicObjectBuilderManager) {
    super(field, dynamicObjectBuilderManager);
    this.fieldFinder = fieldFinder;
    this.metadataEnricherFactoryCreator = metadataEnricherFactoryCreator;
  }

  public void enrich() {
    try {
      // This runs before any lookup, so the plain string entry stays even when a lookup below
      // throws.
      addAsString();

      List<String> referencesTo = getField().getReferenceTo();
      // Child fields are only added when the field references other objects and is a custom one;
      // otherwise the referenced value is handled like any String value
      if (referencesTo != null && getField().isCustom()) {
        for (String aReferenceTo : referencesTo) {
          // Looks in the referenced object for a field with this field's name; a null result
          // becomes an empty enricher in both shown factories.
          FieldDTO referencedField = fieldFinder.find(aReferenceTo, getField().getName());
          // For example, relationship name Owner__r with referenceTo [User] nests under Owner__r,
          // and a null relationship name nests under User. With several referenced objects and a
          // relationship name, every pass uses that same name.
          String relationShipName = getField().getRelationshipName() != null ? getField().getRelationshipName() : aReferenceTo;
          ObjectTypeBuilder dynamicObjectFieldBuilder = getDynamicObjectBuilderManager().addComplexElement(relationShipName);
          DynamicObjectBuilderManager currentDynamicObjectBuilderManager =
              new DynamicObjectBuilderManager(fieldFinder, dynamicObjectFieldBuilder);
          FieldDTO field = new FieldDTO();
          field.setName(OBJECT_TYPE_FIELD);
          currentDynamicObjectBuilderManager.addAsString(field);
          // The referenced object name becomes the new factory's object type, so the Attachment
          // Body rule also applies to referenced Attachments.
          MetadataEnricherFactory currentMetadataEnricherFactory =
              metadataEnricherFactoryCreator.createMetadataEnricherFactory(currentDynamicObjectBuilderManager, aReferenceTo, 0);
          MetadataEnricher referenceMetadataEnricher = currentMetadataEnricherFactory.createMetadataEnricher(referencedField);
          referenceMetadataEnricher.enrich();
        }
      }

    } catch (SalesforceException e) {
      logger.warn("Unable to create metadata for field: " + getFieldName() + " of type reference.");
      logger.debug("An exception was thrown during creation of metadata for field: " + getFieldName(), e);
    }

  }
}
