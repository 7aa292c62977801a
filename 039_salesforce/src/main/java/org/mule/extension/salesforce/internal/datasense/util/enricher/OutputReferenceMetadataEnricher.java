/*
 * Expands an output reference field into nested complex elements, one per referenced SObject type.
 * Each element is filled with that type's metadata through a SObjectMetadataAgregator and a
 * factory from the creator. A reference counter bounds the recursion: expansion happens only while
 * the level is below MAX_LEVEL_DEEP, and the level is raised around each nested computation and
 * lowered afterwards. No scalar entry is added for the field itself.
 */
package org.mule.extension.salesforce.internal.datasense.util.enricher;

import com.sforce.soap.partner.Field;

import org.mule.extension.salesforce.internal.datasense.exception.FieldNotFoundException;
import org.mule.extension.salesforce.internal.datasense.util.DynamicObjectBuilderManager;
import org.mule.extension.salesforce.internal.datasense.util.SObjectFieldFinder;
import org.mule.extension.salesforce.internal.datasense.util.SObjectMetadataAgregator;
import org.mule.extension.salesforce.internal.service.MetadataService;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates metadata for fields that has a reference to another SObject.
 */
public class OutputReferenceMetadataEnricher extends AbstractMetadataEnricher {

  private static final Logger logger = LoggerFactory.getLogger(OutputReferenceMetadataEnricher.class);
  /**
   * With the value 1, only references met at level 0 are expanded; references inside an expanded
   * SObject arrive at level 1 and are skipped.
   */
  private static final Integer MAX_LEVEL_DEEP = 1;
  private final MetadataEnricherFactoryCreator metadataEnricherFactoryCreator;
  /**
   * Integer is immutable, so increments rebind this field; the value handed to the nested factory
   * is a snapshot that the later decrement does not change.
   */
  private Integer referenceLevel;
  private MetadataService metadataService;

  public OutputReferenceMetadataEnricher(Field field,
                                         DynamicObjectBuilderManager dynamicObjectBuilderManager,
                                         MetadataEnricherFactoryCreator metadataEnricherFactoryCreator,
                                         MetadataService metadataService, Integer referenceLevel) {
    super(field, dynamicObjectBuilderManager);
    this.metadataEnricherFactoryCreator = metadataEnricherFactoryCreator;
    this.metadataService = metadataService;
    this.referenceLevel = referenceLevel;
  }

  @Override
  public void enrich() {
    try {
      String[] referencesTo = getField().getReferenceTo();
      if (referencesTo != null) {
        for (String aReferenceTo : referencesTo) {
          String relationShipName = getField().getRelationshipName() != null ? getField().getRelationshipName()
              : aReferenceTo;
          if (!isLevelTooDeep()) {
            // Raised before the nested factory is built, so nested reference fields see one level
            // deeper. For example, starting at 0, nested factories get 1 and their references stop
            // at isLevelTooDeep.
            increaseLevel();
            ObjectTypeBuilder dynamicObjectFieldBuilder = getDynamicObjectBuilderManager().addComplexElement(relationShipName);
            DynamicObjectBuilderManager currentDynamicObjectBuilderManager =
                new DynamicObjectBuilderManager(new SObjectFieldFinder(metadataService), dynamicObjectFieldBuilder);
            MetadataEnricherFactory currentMetadataEnricherFactory =
                metadataEnricherFactoryCreator.createMetadataEnricherFactory(currentDynamicObjectBuilderManager, aReferenceTo,
                                                                             referenceLevel);
            SObjectMetadataAgregator sObjectMetadataAgregator =
                new SObjectMetadataAgregator(currentMetadataEnricherFactory, aReferenceTo, currentDynamicObjectBuilderManager,
                                             metadataService);
            sObjectMetadataAgregator.computeMetadata();
            // Restores the level so the next referenced type in the loop is expanded from the same
            // depth.
            decreaseLevel();
          }
        }
      }
    }
    catch (FieldNotFoundException e) {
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
    // True once the level reaches the maximum; e.g. level 0 gives false and level 1 gives true.
    return MAX_LEVEL_DEEP <= referenceLevel;
  }
}
