/*
 * Polls for records of a Dynamics 365 entity type created since the last poll. It supplies the
 * createdon timestamp to AbstractObjectTrigger, which uses it for the gt filter, the ascending
 * order and the watermark.
 */
package org.mule.extension.microsoftdynamics365.internal.source;

import org.mule.extension.microsoftdynamics365.internal.metadata.RetrieveEntityMetadataResolver;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.metadata.MetadataScope;

@Alias(value = "on-new-object", description = "Listener for new objects.")
@MetadataScope(outputResolver = RetrieveEntityMetadataResolver.class)
public class OnNewObjectSource extends AbstractObjectTrigger {

    private static final String WATERMARK_FIELD_CREATED = "createdon";

    @Override
    protected String getWatermarkField() {
        return WATERMARK_FIELD_CREATED;
    }

}
