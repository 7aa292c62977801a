/*
 * Maps one described field to its MetadataEnricher; both implementations here return a non-null
 * enricher, even for null.
 */
package org.mule.extension.salesforce.internal.datasense.util.enricher;

import org.jetbrains.annotations.NotNull;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeSObjectDTO;

public interface MetadataEnricherFactory
{
    @NotNull
    MetadataEnricher createMetadataEnricher(@NotNull final DescribeSObjectDTO.FieldDTO field);
}
