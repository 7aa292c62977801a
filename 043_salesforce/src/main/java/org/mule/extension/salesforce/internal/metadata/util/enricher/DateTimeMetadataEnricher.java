/*
 * Adds one sObject field to the metadata as a date-time, passing the field and builder manager to
 * AbstractMetadataEnricher and delegating enrich to addAsDateTime.
 */
package org.mule.extension.salesforce.internal.metadata.util.enricher;

import org.mule.extension.salesforce.api.metadata.DescribeSObjectResult.Field;

import org.mule.extension.salesforce.internal.metadata.util.DynamicObjectBuilderManager;

public class DateTimeMetadataEnricher extends AbstractMetadataEnricher {

  public DateTimeMetadataEnricher(Field field, DynamicObjectBuilderManager dynamicObjectBuilderManager) {
    super(field, dynamicObjectBuilderManager);
  }

  @Override
  public void enrich() {
    addAsDateTime();
  }

}
