package org.mule.extension.salesforce.internal.datasense.util.enricher;

import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeSObjectDTO.FieldDTO;

public interface MetadataEnricherFactory {

  /**
   * Maps one field to its enricher. A null field yields an empty one.
   */
  MetadataEnricher createMetadataEnricher(final FieldDTO field);

}
