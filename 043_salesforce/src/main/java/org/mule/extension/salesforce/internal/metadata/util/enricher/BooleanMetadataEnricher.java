/*
 * Adds one sObject field to the metadata as a boolean: the constructor hands the field and builder
 * manager to AbstractMetadataEnricher, and enrich delegates to its addAsBoolean.
 */
package org.mule.extension.salesforce.internal.metadata.util.enricher;

import org.mule.extension.salesforce.api.metadata.DescribeSObjectResult.Field;

import org.mule.extension.salesforce.internal.metadata.util.DynamicObjectBuilderManager;

/**
 * Creator for SObjects fields of type boolean
 */
public class BooleanMetadataEnricher extends AbstractMetadataEnricher {

  public BooleanMetadataEnricher(Field field, DynamicObjectBuilderManager dynamicObjectBuilderManager) {
    super(field, dynamicObjectBuilderManager);
  }

  @Override
  public void enrich() {
    addAsBoolean();
  }

}
