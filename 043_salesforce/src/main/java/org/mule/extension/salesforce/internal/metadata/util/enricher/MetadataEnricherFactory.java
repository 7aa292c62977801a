/*
 * Produces the MetadataEnricher that adds one described sObject field to the metadata.
 */
package org.mule.extension.salesforce.internal.metadata.util.enricher;

import org.mule.extension.salesforce.api.metadata.DescribeSObjectResult.Field;

public interface MetadataEnricherFactory {

  MetadataEnricher createMetadataEnricher(final Field field);

}
