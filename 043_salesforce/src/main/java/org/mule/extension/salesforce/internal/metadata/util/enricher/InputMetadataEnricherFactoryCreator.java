/*
 * Builds the input-side enricher factory for an sObject type over a given object builder.
 */
package org.mule.extension.salesforce.internal.metadata.util.enricher;

import org.mule.extension.salesforce.internal.metadata.util.DynamicObjectBuilderManager;

/**
 * Creates the input metadata enricher factory of an sObject type.
 */
public class InputMetadataEnricherFactoryCreator implements MetadataEnricherFactoryCreator {

  @Override
  public MetadataEnricherFactory createMetadataEnricherFactory(DynamicObjectBuilderManager dynamicObjectBuilderManager,
                                                               String sObjectType, Integer referenceLevel) {
    // referenceLevel is not passed on, so the factory depends only on the builder and the sObject
    // type, whatever the nesting depth.
    return new InputMetadataEnricherFactory(dynamicObjectBuilderManager, sObjectType);
  }
}
