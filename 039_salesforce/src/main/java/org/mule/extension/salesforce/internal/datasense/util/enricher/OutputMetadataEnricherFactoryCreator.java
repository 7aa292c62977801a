/*
 * Holds a metadata service and passes it, together with itself, to every
 * OutputMetadataEnricherFactory it creates. Because of this, reference enrichers at any depth can
 * create further factories of the same kind without extra wiring.
 */
package org.mule.extension.salesforce.internal.datasense.util.enricher;

import org.mule.extension.salesforce.internal.datasense.util.DynamicObjectBuilderManager;
import org.mule.extension.salesforce.internal.service.MetadataService;

public class OutputMetadataEnricherFactoryCreator implements MetadataEnricherFactoryCreator {

  private final MetadataService metadataService;

  public OutputMetadataEnricherFactoryCreator(MetadataService metadataService) {
    this.metadataService = metadataService;
  }

  @Override
  public MetadataEnricherFactory createMetadataEnricherFactory(DynamicObjectBuilderManager dynamicObjectBuilderManager,
                                                               String sObjectType, Integer referenceLevel) {

    return new OutputMetadataEnricherFactory(dynamicObjectBuilderManager, sObjectType, this, metadataService, referenceLevel);
  }

}
