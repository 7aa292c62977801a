package org.mule.extension.salesforce.internal.metadata.util.enricher;

import org.mule.extension.salesforce.api.metadata.DescribeSObjectResult.Field;

import org.mule.extension.salesforce.internal.metadata.util.DynamicObjectBuilderManager;

/**
 * Creator responsible of creating the metadata component for SObjects adding them as an Address.
 */
public class AddressMetadataEnricher extends AbstractMetadataEnricher {

  public AddressMetadataEnricher(Field field, DynamicObjectBuilderManager dynamicObjectBuilderManager) {
    super(field, dynamicObjectBuilderManager);
  }

  @Override
  public void enrich() {
    // Writes the field through the manager's address form rather than as a plain string or pojo.
    addAsAddress();
  }

}
