/*
 * Watches one object type for changed records. It uses LastModifiedDate as the watermark field and
 * QueryCmd as the query command, with no extra conditions. Each poll therefore reads records
 * changed after since and at or after the stored watermark.
 */
package org.mule.extension.salesforce.internal.source;

import java.util.List;

import org.mule.extension.salesforce.internal.datasense.SObjectMetadataCategoryResolver;
import org.mule.extension.salesforce.internal.operation.util.cmd.query.impl.QueryCmd;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.metadata.MetadataScope;

@Alias(value = "modified-object",
    description = "Listener for modified objects.")
@MetadataScope(outputResolver = SObjectMetadataCategoryResolver.class,
    keysResolver = SObjectMetadataCategoryResolver.class)
public class ModifiedObject extends AbstractObjectTrigger {

  @Override
  protected void addExtraConditions(List<String> whereConditions) {

  }

  @Override
  protected Class getQueryCmdClass() {
    return QueryCmd.class;
  }

  @Override
  protected String getWatermarkField() {
    return WATERMARK_FIELD_MODIFIED;
  }
}
