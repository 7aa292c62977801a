/*
 * Enricher that registers its field with the builder manager as a reference and does nothing else.
 */
package org.mule.extension.salesforce.internal.datasense.util.enricher;

import com.sforce.soap.partner.Field;

import org.mule.extension.salesforce.internal.datasense.util.DynamicObjectBuilderManager;

public class ReferenceMetadataEnricher extends AbstractMetadataEnricher {

  /**
   * Protected, so only subclasses and classes in this package, such as the input and output
   * factories, can create it.
   */
  protected ReferenceMetadataEnricher(Field field, DynamicObjectBuilderManager dynamicObjectBuilderManager) {
    super(field, dynamicObjectBuilderManager);
  }

  @Override
  public void enrich() {
    addAsReference();
  }

}
