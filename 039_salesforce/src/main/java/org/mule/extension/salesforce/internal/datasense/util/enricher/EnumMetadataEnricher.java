package org.mule.extension.salesforce.internal.datasense.util.enricher;

import com.sforce.soap.partner.Field;

import org.mule.extension.salesforce.internal.datasense.util.DynamicObjectBuilderManager;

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
