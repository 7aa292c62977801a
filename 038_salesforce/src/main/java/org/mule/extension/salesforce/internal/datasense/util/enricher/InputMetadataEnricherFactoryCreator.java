/*
 * Creates InputMetadataEnricherFactory instances that all share the MetadataService given at
 * construction.
 */
package org.mule.extension.salesforce.internal.datasense.util.enricher;

import org.mule.extension.salesforce.internal.datasense.util.DynamicObjectBuilderManager;
import org.mule.extension.salesforce.internal.datasense.util.SObjectFieldFinder;
import org.mule.extension.salesforce.internal.service.MetadataService;

public class InputMetadataEnricherFactoryCreator implements MetadataEnricherFactoryCreator {

    private MetadataService metadataService;

    public InputMetadataEnricherFactoryCreator(MetadataService metadataService){
        this.metadataService = metadataService;
    }

    /**
     * Each call builds a new SObjectFieldFinder over the stored service and hands this creator to
     * the new factory together with the caller's builder manager, SObject type and reference
     * level.
     */
    @Override
    public MetadataEnricherFactory createMetadataEnricherFactory(DynamicObjectBuilderManager dynamicObjectBuilderManager, String sObjectType, Integer referenceLevel) {
        return new InputMetadataEnricherFactory(this,
                new SObjectFieldFinder(metadataService),
                dynamicObjectBuilderManager,
                sObjectType,
                metadataService,
                referenceLevel);
    }

}
