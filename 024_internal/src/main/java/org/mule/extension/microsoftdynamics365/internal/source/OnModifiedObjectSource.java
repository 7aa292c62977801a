/*
 * Polls for records of a Dynamics 365 entity type modified since the last poll. It supplies the
 * modifiedon timestamp to AbstractObjectTrigger, which uses it for the gt filter, the ascending
 * order and the watermark.
 */
package org.mule.extension.microsoftdynamics365.internal.source;

import org.mule.extension.microsoftdynamics365.internal.metadata.RetrieveEntityMetadataResolver;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.metadata.MetadataScope;

@Alias(value = "on-modified-object", description = "Listener for modified objects.")
@MetadataScope(outputResolver = RetrieveEntityMetadataResolver.class)
public class OnModifiedObjectSource extends AbstractObjectTrigger {

    private static final String WATERMARK_FIELD_CREATED = "modifiedon";

    @Override
    protected String getWatermarkField() {
        return WATERMARK_FIELD_CREATED;
    }
}
