/*
 * Registers its field in the builder manager as a boolean when enrich runs; both factories pick it
 * for BOOLEAN fields.
 */
package org.mule.extension.salesforce.internal.datasense.util.enricher;

import org.mule.extension.salesforce.internal.datasense.util.DynamicObjectBuilderManager;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeSObjectDTO.FieldDTO;

public class BooleanMetadataEnricher extends AbstractMetadataEnricher {

  public BooleanMetadataEnricher(FieldDTO field, DynamicObjectBuilderManager dynamicObjectBuilderManager) {
    super(field, dynamicObjectBuilderManager);
  }

  @Override
  public void enrich() {
    addAsBoolean();
  }
}
