/*
 * Enricher whose enrich step only calls addAsList, inherited from AbstractMetadataEnricher, which
 * receives the field and builder manager unchanged from the constructor.
 */
package org.mule.extension.salesforce.internal.datasense.util.enricher;

import org.jetbrains.annotations.NotNull;
import org.mule.extension.salesforce.internal.datasense.util.DynamicObjectBuilderManager;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeSObjectDTO;

public class ListMetadataEnricher extends AbstractMetadataEnricher {

    public ListMetadataEnricher(@NotNull DescribeSObjectDTO.FieldDTO field, @NotNull DynamicObjectBuilderManager dynamicObjectBuilderManager) {
        super(field, dynamicObjectBuilderManager);
    }

    @Override
    public void enrich(){
        addAsList();
    }

}
