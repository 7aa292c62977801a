/*
 * Trigger for newly created records of the chosen object type: it runs a plain QueryCmd query with
 * CreatedDate as the watermark and adds no conditions.
 */
package org.mule.extension.salesforce.internal.source;

import java.util.List;

import org.mule.extension.salesforce.internal.datasense.SObjectMetadataCategoryResolver;
import org.mule.extension.salesforce.internal.operation.util.cmd.query.impl.QueryCmd;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.metadata.MetadataScope;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

@Alias(value = "new-object", description = "Listener for new objects.")
@DisplayName("On New Object")
@MetadataScope(outputResolver = SObjectMetadataCategoryResolver.class, keysResolver = SObjectMetadataCategoryResolver.class)
public class NewObject extends AbstractObjectTrigger {

  @Override
  protected void addExtraConditions(List<String> whereConditions) {}

  @Override
  protected Class getQueryCmdClass() {
    return QueryCmd.class;
  }

  @Override
  protected String getWatermarkField() {
    // A row's creation date never changes, so later edits do not move it past the watermark and it
    // is not emitted again.
    return WATERMARK_FIELD_CREATED;
  }
}
