package org.mule.extension.salesforce.internal.metadata.util.enricher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creator for empty fields acting as fail safe when no fields are being found
 */
public class EmptyMetadataEnricher extends AbstractMetadataEnricher {

  private static final Logger logger = LoggerFactory.getLogger(EmptyMetadataEnricher.class);

  /**
   * Holds no field and no manager, so enrich must not call any inherited helper.
   */
  public EmptyMetadataEnricher() {
    super(null, null);
  }

  @Override
  public void enrich() {
    logger.warn("Nothing to do within metadata enricher.");
  }
}
