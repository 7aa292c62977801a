/*
 * Builds a MetadataEnricherFactory bound to one builder manager, sObject type and reference level,
 * so its per-field calls need only the field.
 */
package org.mule.extension.salesforce.internal.metadata.util.enricher;

import org.mule.extension.salesforce.internal.metadata.util.DynamicObjectBuilderManager;

public interface MetadataEnricherFactoryCreator {

  MetadataEnricherFactory createMetadataEnricherFactory(DynamicObjectBuilderManager dynamicObjectBuilderManager,
                                                        String sObjectType, Integer referenceLevel);

}
