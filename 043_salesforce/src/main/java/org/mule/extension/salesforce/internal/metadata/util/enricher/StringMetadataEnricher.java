/*
 * Adds one field to the builder's current object through the inherited string helper. The field
 * and manager are passed to the base class when the enricher is built.
 */
package org.mule.extension.salesforce.internal.metadata.util.enricher;

import org.mule.extension.salesforce.api.metadata.DescribeSObjectResult.Field;

import org.mule.extension.salesforce.internal.metadata.util.DynamicObjectBuilderManager;

/**
 * Adds the field to the current object as a string.
 */
public class StringMetadataEnricher extends AbstractMetadataEnricher {

  public StringMetadataEnricher(Field field, DynamicObjectBuilderManager dynamicObjectBuilderManager) {
    super(field, dynamicObjectBuilderManager);
  }

  @Override
  public void enrich() {
    // Each call adds the field again.
    addAsString();
  }
}
