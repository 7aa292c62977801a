/*
 * Watches one object type for newly created records. The watermark and since bounds apply to
 * CreatedDate, and queries run through QueryCmd.
 */
package org.mule.extension.salesforce.internal.source;

import java.util.List;

import org.mule.extension.salesforce.internal.datasense.SObjectMetadataCategoryResolver;
import org.mule.extension.salesforce.internal.operation.util.cmd.query.impl.QueryCmd;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.metadata.MetadataScope;

@Alias(value = "new-object",
    description = "Listener for new objects.")
@MetadataScope(outputResolver = SObjectMetadataCategoryResolver.class,
    keysResolver = SObjectMetadataCategoryResolver.class)
public class NewObject extends AbstractObjectTrigger {

  @Override
  protected void addExtraConditions(List<String> whereConditions) {

  }

  @Override
  protected Class getQueryCmdClass() {
    return QueryCmd.class;
  }

  @Override
  protected String getWatermarkField() {
    return WATERMARK_FIELD_CREATED;
  }

}
