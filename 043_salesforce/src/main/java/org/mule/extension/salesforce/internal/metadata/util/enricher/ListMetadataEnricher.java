/*
 * Adds one field to the builder's current object through the inherited list helper. The field and
 * manager are kept by the base class from construction.
 */
package org.mule.extension.salesforce.internal.metadata.util.enricher;

import org.mule.extension.salesforce.api.metadata.DescribeSObjectResult.Field;

import org.mule.extension.salesforce.internal.metadata.util.DynamicObjectBuilderManager;

/**
 * Adds the field to the current object as a list.
 */
public class ListMetadataEnricher extends AbstractMetadataEnricher {

  public ListMetadataEnricher(Field field, DynamicObjectBuilderManager dynamicObjectBuilderManager) {
    super(field, dynamicObjectBuilderManager);
  }

  @Override
  public void enrich() {
    // Uses only state given at construction and takes no arguments.
    addAsList();
  }
}
