/*
 * Builds an output factory for each builder manager, object name and reference level, handing it
 * the shared metadata service and the creator itself, so reference fields can get further
 * factories from this same creator.
 */
package org.mule.extension.salesforce.internal.datasense.util.enricher;

import org.mule.extension.salesforce.internal.datasense.util.DynamicObjectBuilderManager;
import org.mule.extension.salesforce.internal.service.MetadataAPIService;

public class OutputMetadataEnricherFactoryCreator implements MetadataEnricherFactoryCreator {

  private final MetadataAPIService metadataService;

  public OutputMetadataEnricherFactoryCreator(MetadataAPIService metadataService) {
    this.metadataService = metadataService;
  }

  public MetadataEnricherFactory createMetadataEnricherFactory(DynamicObjectBuilderManager dynamicObjectBuilderManager,
                                                               String sObjectType, Integer referenceLevel) {
    return new OutputMetadataEnricherFactory(dynamicObjectBuilderManager, sObjectType, this, metadataService, referenceLevel);
  }

}
