/*
 * Registers its field in the builder manager as an enum when enrich runs; both factories pick it
 * for COMBOBOX, MULTIPICKLIST and PICKLIST fields.
 */
package org.mule.extension.salesforce.internal.datasense.util.enricher;

import org.mule.extension.salesforce.internal.datasense.util.DynamicObjectBuilderManager;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeSObjectDTO.FieldDTO;

public class EnumMetadataEnricher extends AbstractMetadataEnricher {

  public EnumMetadataEnricher(FieldDTO field, DynamicObjectBuilderManager dynamicObjectBuilderManager) {
    super(field, dynamicObjectBuilderManager);
  }

  @Override
  public void enrich() {
    addAsEnum();
  }
}
