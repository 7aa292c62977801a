/*
 * Adds one sObject field to the metadata as a date: the constructor hands the field and builder
 * manager to AbstractMetadataEnricher, and enrich delegates to addAsDate.
 */
package org.mule.extension.salesforce.internal.metadata.util.enricher;

import org.mule.extension.salesforce.api.metadata.DescribeSObjectResult.Field;

import org.mule.extension.salesforce.internal.metadata.util.DynamicObjectBuilderManager;

/**
 * Creator for SObject fields of type date.
 */
public class DateMetadataEnricher extends AbstractMetadataEnricher {

  public DateMetadataEnricher(Field field, DynamicObjectBuilderManager dynamicObjectBuilderManager) {
    super(field, dynamicObjectBuilderManager);
  }

  @Override
  public void enrich() {
    addAsDate();
  }

}
