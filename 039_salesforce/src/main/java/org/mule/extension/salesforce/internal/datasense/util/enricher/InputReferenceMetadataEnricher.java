/*
 * Builds input metadata for a reference field. The field itself is first added as a string. For a
 * custom field, each referenced object type also gets a nested complex element, which holds a
 * string "type" entry plus the metadata of the matching referenced field. Nested elements are
 * built through a factory obtained from the creator, using the same field finder.
 */
package org.mule.extension.salesforce.internal.datasense.util.enricher;

import com.sforce.soap.partner.Field;
import com.sforce.ws.ConnectionException;

import org.mule.extension.salesforce.internal.datasense.util.DynamicObjectBuilderManager;
import org.mule.extension.salesforce.internal.datasense.util.FieldFinder;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InputReferenceMetadataEnricher extends AbstractMetadataEnricher {

  private static final Logger logger = LoggerFactory.getLogger(InputReferenceMetadataEnricher.class);
  /**
   * Name of the synthetic string entry placed in each nested reference element before the
   * referenced field's own metadata.
   */
  private static final String OBJECT_TYPE_FIELD = "type";

  private FieldFinder fieldFinder;
  private MetadataEnricherFactoryCreator metadataEnricherFactoryCreator;

  public InputReferenceMetadataEnricher(MetadataEnricherFactoryCreator metadataEnricherFactoryCreator, FieldFinder fieldFinder,
                                        Field field,
                                        DynamicObjectBuilderManager dynamicObjectBuilderManager) {
    super(field, dynamicObjectBuilderManager);
    this.fieldFinder = fieldFinder;
    this.metadataEnricherFactoryCreator = metadataEnricherFactoryCreator;
  }

  @Override
  public void enrich() {
    try {
      // Added before the reference checks, so standard reference fields and fields without
      // referenced types still appear as plain strings.
      addAsString();
      String[] referencesTo = getField().getReferenceTo();
      // Both conditions must hold: a null array or a standard field stops here with only the
      // string entry added.
      if ((referencesTo != null) && (getField().isCustom())) {
        for (String aReferenceTo : referencesTo) {
          Field referencedField = fieldFinder.find(aReferenceTo, getField().getName());
          // Falls back to the referenced type name; e.g. referenceTo {"Account"} with no
          // relationship name yields a nested element called Account.
          String relationShipName = getField().getRelationshipName() != null ? getField().getRelationshipName() : aReferenceTo;
          ObjectTypeBuilder dynamicObjectFieldBuilder = getDynamicObjectBuilderManager().addComplexElement(relationShipName);
          DynamicObjectBuilderManager currentDynamicObjectBuilderManager =
              new DynamicObjectBuilderManager(fieldFinder, dynamicObjectFieldBuilder);
          Field field = new Field();
          field.setName(OBJECT_TYPE_FIELD);
          currentDynamicObjectBuilderManager.addAsString(field);
          MetadataEnricherFactory currentMetadataEnricherFactory =
              metadataEnricherFactoryCreator.createMetadataEnricherFactory(currentDynamicObjectBuilderManager, aReferenceTo, 0);
          MetadataEnricher referenceMetadataEnricher = currentMetadataEnricherFactory.createMetadataEnricher(referencedField);
          referenceMetadataEnricher.enrich();
        }
      }
    } catch (SalesforceException | ConnectionException e) {
      logger.warn("Unable to create metadata for field: " + getFieldName() + " of type reference.");
      logger.debug("An exception was thrown during creation of metadata for field: " + getFieldName(), e);
    }
  }

}
