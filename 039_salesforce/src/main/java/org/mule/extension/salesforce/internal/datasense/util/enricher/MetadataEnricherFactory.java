/*
 * Chooses a MetadataEnricher for a given field description.
 */
package org.mule.extension.salesforce.internal.datasense.util.enricher;

import com.sforce.soap.partner.Field;

public interface MetadataEnricherFactory {

  MetadataEnricher createMetadataEnricher(final Field field);

}
