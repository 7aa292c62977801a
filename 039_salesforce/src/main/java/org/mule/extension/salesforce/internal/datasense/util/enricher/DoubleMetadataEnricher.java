/*
 * Enricher that records its field as a Double property in the dynamic object being built.
 */
package org.mule.extension.salesforce.internal.datasense.util.enricher;

import com.sforce.soap.partner.Field;

import org.mule.extension.salesforce.internal.datasense.util.DynamicObjectBuilderManager;

/**
 * Metadata transformer for SObject fields of type Double
 */
public class DoubleMetadataEnricher extends AbstractMetadataEnricher {

  public DoubleMetadataEnricher(Field field, DynamicObjectBuilderManager dynamicObjectBuilderManager) {
    super(field, dynamicObjectBuilderManager);
  }

  @Override
  public void enrich() {
    // Adds the field through the builder manager held by the base class.
    addAsDouble();
  }

}
