/*
 * Adds the field as a list entry by delegating to the inherited addAsList helper; it keeps no
 * state beyond what the constructor hands to the base class.
 */
package org.mule.extension.salesforce.internal.datasense.util.enricher;

import com.sforce.soap.partner.Field;

import org.mule.extension.salesforce.internal.datasense.util.DynamicObjectBuilderManager;

public class ListMetadataEnricher extends AbstractMetadataEnricher {

  public ListMetadataEnricher(Field field, DynamicObjectBuilderManager dynamicObjectBuilderManager) {
    super(field, dynamicObjectBuilderManager);
  }

  @Override
  public void enrich() {
    addAsList();
  }
}
