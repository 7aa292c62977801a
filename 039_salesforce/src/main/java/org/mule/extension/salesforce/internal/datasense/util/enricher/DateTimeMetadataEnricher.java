/*
 * Enricher that records its field as a date-time property in the dynamic object being built.
 */
package org.mule.extension.salesforce.internal.datasense.util.enricher;

import com.sforce.soap.partner.Field;

import org.mule.extension.salesforce.internal.datasense.util.DynamicObjectBuilderManager;

public class DateTimeMetadataEnricher extends AbstractMetadataEnricher {

  public DateTimeMetadataEnricher(Field field, DynamicObjectBuilderManager dynamicObjectBuilderManager) {
    super(field, dynamicObjectBuilderManager);
  }

  @Override
  public void enrich() {
    // Adds the field with both date and time parts through the shared builder manager.
    addAsDateTime();
  }

}
