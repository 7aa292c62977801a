/*
 * Builds an input factory for a given builder manager and object name. Each factory gets a fresh
 * field finder over the shared metadata service, and the creator passes itself so reference
 * enrichers can create factories for referenced objects.
 */
package org.mule.extension.salesforce.internal.datasense.util.enricher;

import org.mule.extension.salesforce.internal.datasense.util.DynamicObjectBuilderManager;
import org.mule.extension.salesforce.internal.datasense.util.SObjectFieldFinder;
import org.mule.extension.salesforce.internal.service.MetadataAPIService;

public class InputMetadataEnricherFactoryCreator implements MetadataEnricherFactoryCreator {

  private MetadataAPIService metadataService;

  public InputMetadataEnricherFactoryCreator(MetadataAPIService metadataService) {
    this.metadataService = metadataService;
  }

  public MetadataEnricherFactory createMetadataEnricherFactory(DynamicObjectBuilderManager dynamicObjectBuilderManager,
                                                               String sObjectType, Integer referenceLevel) {
    return new InputMetadataEnricherFactory(this, new SObjectFieldFinder(metadataService), dynamicObjectBuilderManager,
                                            sObjectType);
  }
}
