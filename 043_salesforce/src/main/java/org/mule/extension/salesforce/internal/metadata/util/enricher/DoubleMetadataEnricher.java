/*
 * Adds one sObject field to the metadata as a double: the constructor hands the field and builder
 * manager to AbstractMetadataEnricher, and enrich delegates to its addAsDouble.
 */
package org.mule.extension.salesforce.internal.metadata.util.enricher;

import org.mule.extension.salesforce.api.metadata.DescribeSObjectResult.Field;

import org.mule.extension.salesforce.internal.metadata.util.DynamicObjectBuilderManager;

/**
 * Metadata transformer for SObject fields of type Double
 */
public class DoubleMetadataEnricher extends AbstractMetadataEnricher {

  public DoubleMetadataEnricher(Field field, DynamicObjectBuilderManager dynamicObjectBuilderManager) {
    super(field, dynamicObjectBuilderManager);
  }

  @Override
  public void enrich() {
    addAsDouble();
  }

}
