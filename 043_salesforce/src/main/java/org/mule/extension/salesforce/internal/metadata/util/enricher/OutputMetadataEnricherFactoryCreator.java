/*
 * Builds the output-side enricher factory for an sObject type over a given object builder.
 */
package org.mule.extension.salesforce.internal.metadata.util.enricher;

import org.mule.extension.salesforce.internal.metadata.util.DynamicObjectBuilderManager;

/**
 * Creates the output metadata enricher factory of an sObject type.
 */
public class OutputMetadataEnricherFactoryCreator implements MetadataEnricherFactoryCreator {

  @Override
  public MetadataEnricherFactory createMetadataEnricherFactory(DynamicObjectBuilderManager dynamicObjectBuilderManager,
                                                               String sObjectType, Integer referenceLevel) {
    // referenceLevel is not passed on, so output factories built for the same builder and type are
    // alike at any reference depth.
    return new OutputMetadataEnricherFactory(dynamicObjectBuilderManager, sObjectType);
  }
}
