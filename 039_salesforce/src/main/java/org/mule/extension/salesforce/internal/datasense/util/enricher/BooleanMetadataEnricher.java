/*
 * Enricher that records its field as a Boolean property in the dynamic object being built.
 */
package org.mule.extension.salesforce.internal.datasense.util.enricher;

import com.sforce.soap.partner.Field;

import org.mule.extension.salesforce.internal.datasense.util.DynamicObjectBuilderManager;

/**
 * Creator for SObjects fields of type boolean
 */
public class BooleanMetadataEnricher extends AbstractMetadataEnricher {

  public BooleanMetadataEnricher(Field field, DynamicObjectBuilderManager dynamicObjectBuilderManager) {
    super(field, dynamicObjectBuilderManager);
  }

  @Override
  public void enrich() {
    // Delegates to the builder manager held by the base class, using the field given at
    // construction.
    addAsBoolean();
  }

}
