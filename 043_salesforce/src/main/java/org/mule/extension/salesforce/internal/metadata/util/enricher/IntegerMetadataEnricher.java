/*
 * Adds one field to the builder's current object through the inherited integer helper. The field
 * and manager are handed to the base class at construction, and enrich works from there.
 */
package org.mule.extension.salesforce.internal.metadata.util.enricher;

import org.mule.extension.salesforce.api.metadata.DescribeSObjectResult.Field;

import org.mule.extension.salesforce.internal.metadata.util.DynamicObjectBuilderManager;

/**
 * Adds the field to the current object as an integer.
 */
public class IntegerMetadataEnricher extends AbstractMetadataEnricher {

  public IntegerMetadataEnricher(Field field, DynamicObjectBuilderManager dynamicObjectBuilderManager) {
    super(field, dynamicObjectBuilderManager);
  }

  @Override
  public void enrich() {
    // Each call adds the field again, so it should run once per field.
    addAsInteger();
  }
}
