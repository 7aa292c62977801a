/*
 * Enricher whose enrich step only calls the inherited addAsLocation; OutputMetadataEnricherFactory
 * uses it for LOCATION fields, while the input factory gives those fields EmptyMetadataEnricher.
 */
package org.mule.extension.salesforce.internal.datasense.util.enricher;

import org.jetbrains.annotations.NotNull;
import org.mule.extension.salesforce.internal.datasense.util.DynamicObjectBuilderManager;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeSObjectDTO;

public class LocationMetadataEnricher extends AbstractMetadataEnricher
{

    public LocationMetadataEnricher(DescribeSObjectDTO.FieldDTO field, @NotNull DynamicObjectBuilderManager dynamicObjectBuilderManager)
    {
        super(field, dynamicObjectBuilderManager);
    }

    @Override
    public void enrich()
    {
        addAsLocation();
    }

}
