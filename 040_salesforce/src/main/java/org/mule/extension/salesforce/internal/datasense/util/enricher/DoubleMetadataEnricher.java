/*
 * Registers its field in the builder manager as a double when enrich runs; both factories pick it
 * for DOUBLE fields.
 */
package org.mule.extension.salesforce.internal.datasense.util.enricher;

import org.mule.extension.salesforce.internal.datasense.util.DynamicObjectBuilderManager;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeSObjectDTO.FieldDTO;

public class DoubleMetadataEnricher extends AbstractMetadataEnricher {

  public DoubleMetadataEnricher(FieldDTO field, DynamicObjectBuilderManager dynamicObjectBuilderManager) {
    super(field, dynamicObjectBuilderManager);
  }

  @Override
  public void enrich() {
    addAsDouble();
  }
}
