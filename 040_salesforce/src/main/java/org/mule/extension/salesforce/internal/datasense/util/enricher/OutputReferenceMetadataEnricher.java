/*
 * For a reference-typed field, each object type it points to gets a nested complex element in the
 * current builder. That element is filled by describing the target type with its own builder
 * manager, enricher factory and aggregator. The mutable referenceLevel counter is raised before
 * each nested describe and lowered after it, and no element is added once the counter reaches
 * MAX_LEVEL_DEEP. A FieldNotFoundException is logged, not rethrown.
 */
package org.mule.extension.salesforce.internal.datasense.util.enricher;

import java.util.List;

import org.mule.extension.salesforce.internal.datasense.exception.FieldNotFoundException;
import org.mule.extension.salesforce.internal.datasense.util.DynamicObjectBuilderManager;
import org.mule.extension.salesforce.internal.datasense.util.SObjectFieldFinder;
import org.mule.extension.salesforce.internal.datasense.util.SObjectMetadataAgregator;
import org.mule.extension.salesforce.internal.service.MetadataAPIService;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeSObjectDTO;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputReferenceMetadataEnricher extends AbstractMetadataEnricher {

  private static final Logger logger = LoggerFactory.getLogger(OutputReferenceMetadataEnricher.class);
  /**
   * With a limit of 1, a field at level 0 expands its references once, and the factory for that
   * nested describe receives level 1, which isLevelTooDeep rejects.
   */
  private static final Integer MAX_LEVEL_DEEP = 1;

  private final MetadataEnricherFactoryCreator metadataEnricherFactoryCreator;
  /**
   * Raised before and lowered after each nested describe, so every target of the field starts from
   * the same depth.
   */
  private Integer referenceLevel;
  private MetadataAPIService metadataService;

  public OutputReferenceMetadataEnricher(DescribeSObjectDTO.FieldDTO field, DynamicObjectBuilderManager dynamicObjectBuilderManager,
                                         MetadataEnricherFactoryCreator metadataEnricherFactoryCreator,
                                         MetadataAPIService metadataService, Integer referenceLevel) {
    super(field, dynamicObjectBuilderManager);
    this.metadataEnricherFactoryCreator = metadataEnricherFactoryCreator;
    this.metadataService = metadataService;
    this.referenceLevel = referenceLevel;
  }

  @Override
  public void enrich() {
    try {
      List<String> referencesTo = getField().getReferenceTo();

      // Cycles through the references.
      if (referencesTo != null) {
        for (String aReferenceTo : referencesTo) {

          // All targets of one field share the relationship name when it is set, so each target's
          // element gets the same name.
          String relationShipName =
              getField().getRelationshipName() != null ? getField().getRelationshipName() : aReferenceTo;

          // Checked per target; a reference that is too deep is skipped quietly and adds no
          // element at all.
          if (!isLevelTooDeep()) {
            // Raised before the factory is created so the nested describe is given the deeper
            // level.
            increaseLevel();

            // Creates the field object corresponding to the reference.
            ObjectTypeBuilder dynamicObjectFieldBuilder = getDynamicObjectBuilderManager().addComplexElement(relationShipName);

            // Creates a new instance of DynamicObjectBuilderManager to handle the metadata describe of this reference.
            DynamicObjectBuilderManager currentDynamicObjectBuilderManager =
                new DynamicObjectBuilderManager(new SObjectFieldFinder(metadataService), dynamicObjectFieldBuilder);

            // Creates the corresponding Factory.
            MetadataEnricherFactory currentMetadataEnricherFactory =
                metadataEnricherFactoryCreator.createMetadataEnricherFactory(currentDynamicObjectBuilderManager, aReferenceTo,
                                                                             referenceLevel);

            // Creates and computes the metadata of the sobject reference.
            SObjectMetadataAgregator sObjectMetadataAgregator =
                new SObjectMetadataAgregator(currentMetadataEnricherFactory, aReferenceTo, currentDynamicObjectBuilderManager,
                                             metadataService);
            // If this throws FieldNotFoundException, the loop ends and no later targets of this
            // field are described.
            sObjectMetadataAgregator.computeMetadata();
            // Returns the counter to its starting depth before the next target of the same field.
            decreaseLevel();
          }
        }
      }
    } catch (FieldNotFoundException e) {
      // Elements added before the exception stay in the builder; only the failed reference is left
      // incomplete.
      logger.warn("Unable to create metadata for field: " + getFieldName() + " of type reference.");
      logger.debug("An exception was thrown during creation of metadata for field: " + getFieldName(), e);
    }
  }

  private void decreaseLevel() {
    referenceLevel--;
  }

  private void increaseLevel() {
    referenceLevel++;
  }

  private boolean isLevelTooDeep() {
    // Level 0 gives false with a limit of 1; level 1 or higher gives true.
    return MAX_LEVEL_DEEP <= referenceLevel;
  }
}
