package org.mule.extension.salesforce.internal.metadata.util.enricher;

import org.mule.extension.salesforce.api.metadata.DescribeSObjectResult.Field;

import org.mule.extension.salesforce.internal.metadata.util.DynamicObjectBuilderManager;

/**
 * Creator for SObject fields of type picklist (restricted option in a list)
 */
public class EnumMetadataEnricher extends AbstractMetadataEnricher {

  public EnumMetadataEnricher(Field field, DynamicObjectBuilderManager dynamicObjectBuilderManager) {
    super(field, dynamicObjectBuilderManager);
  }

  @Override
  public void enrich() {
    // Combobox, picklist and multipicklist fields all land here and become one enum property.
    addAsEnum();
  }

}
