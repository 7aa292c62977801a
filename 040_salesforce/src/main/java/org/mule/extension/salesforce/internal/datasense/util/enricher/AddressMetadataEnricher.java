/*
 * Registers its field in the builder manager as an address when enrich runs; only the output
 * factory picks it, for ADDRESS fields.
 */
package org.mule.extension.salesforce.internal.datasense.util.enricher;

import org.mule.extension.salesforce.internal.datasense.util.DynamicObjectBuilderManager;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeSObjectDTO.FieldDTO;

public class AddressMetadataEnricher extends AbstractMetadataEnricher {

  public AddressMetadataEnricher(FieldDTO field, DynamicObjectBuilderManager dynamicObjectBuilderManager) {
    super(field, dynamicObjectBuilderManager);
  }

  @Override
  public void enrich() {
    addAsAddress();
  }
}
