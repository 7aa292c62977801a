/*
 * Registers its field in the builder manager as a date-time when enrich runs; both factories pick
 * it for DATETIME fields.
 */
package org.mule.extension.salesforce.internal.datasense.util.enricher;

import org.mule.extension.salesforce.internal.datasense.util.DynamicObjectBuilderManager;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeSObjectDTO.FieldDTO;

public class DateTimeMetadataEnricher extends AbstractMetadataEnricher {

  public DateTimeMetadataEnricher(FieldDTO field, DynamicObjectBuilderManager dynamicObjectBuilderManager) {
    super(field, dynamicObjectBuilderManager);
  }

  @Override
  public void enrich() {
    addAsDateTime();
  }
}
