/*
 * Builds input-side enricher factories that all share one metadata service.
 */
package org.mule.extension.salesforce.internal.datasense.util.enricher;

import org.mule.extension.salesforce.internal.datasense.util.DynamicObjectBuilderManager;
import org.mule.extension.salesforce.internal.datasense.util.SObjectFieldFinder;
import org.mule.extension.salesforce.internal.service.MetadataService;

/**
 * Implementation of {@link MetadataEnricherFactoryCreator} which creates {@link InputMetadataEnricherFactory}
 */
public class InputMetadataEnricherFactoryCreator implements MetadataEnricherFactoryCreator {

  /**
   * Passed to each new field finder so field lookups go through the same service.
   */
  private MetadataService metadataService;

  public InputMetadataEnricherFactoryCreator(MetadataService metadataService) {
    this.metadataService = metadataService;
  }

  @Override
  public MetadataEnricherFactory createMetadataEnricherFactory(DynamicObjectBuilderManager dynamicObjectBuilderManager,
                                                               String sObjectType, Integer referenceLevel) {
    // Passes itself as the creator so reference enrichers made by the new factory can create
    // further factories, and builds a new SObjectFieldFinder on each call.
    return new InputMetadataEnricherFactory(this, new SObjectFieldFinder(metadataService), dynamicObjectBuilderManager,
                                            sObjectType);
  }
}
