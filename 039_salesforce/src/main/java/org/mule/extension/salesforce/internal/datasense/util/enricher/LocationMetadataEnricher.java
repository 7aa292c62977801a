/*
 * Adds the field as a location entry by delegating to the inherited addAsLocation helper; it keeps
 * no state beyond what the constructor hands to the base class.
 */
package org.mule.extension.salesforce.internal.datasense.util.enricher;

import com.sforce.soap.partner.Field;

import org.mule.extension.salesforce.internal.datasense.util.DynamicObjectBuilderManager;

public class LocationMetadataEnricher extends AbstractMetadataEnricher {

  public LocationMetadataEnricher(Field field, DynamicObjectBuilderManager dynamicObjectBuilderManager) {
    super(field, dynamicObjectBuilderManager);
  }

  @Override
  public void enrich() {
    addAsLocation();
  }
}
