/*
 * Adds the described field to the metadata being built through the inherited addAsPojo step,
 * without looking at any other property of the field.
 */
package org.mule.extension.salesforce.internal.datasense.util.enricher;

import org.mule.extension.salesforce.internal.datasense.util.DynamicObjectBuilderManager;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeSObjectDTO;

public class PojoMetadataEnricher extends AbstractMetadataEnricher {

  public PojoMetadataEnricher(DescribeSObjectDTO.FieldDTO field,
                              DynamicObjectBuilderManager dynamicObjectBuilderManager) {
    super(field, dynamicObjectBuilderManager);
  }

  @Override
  public void enrich() {
    addAsPojo();
  }

}
