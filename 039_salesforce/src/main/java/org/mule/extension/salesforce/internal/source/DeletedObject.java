/*
 * Watches one object type for deleted records. Its queries run through QueryAllCmd instead of
 * QueryCmd, and IsDeleted = true is added to the where clause. The watermark and since bounds
 * apply to LastModifiedDate.
 */
package org.mule.extension.salesforce.internal.source;

import java.util.List;

import org.mule.extension.salesforce.internal.datasense.SObjectMetadataCategoryResolver;
import org.mule.extension.salesforce.internal.operation.util.cmd.query.impl.QueryAllCmd;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.metadata.MetadataScope;

@Alias(value = "deleted-object",
    description = "Listener for deleted objects.")
@MetadataScope(outputResolver = SObjectMetadataCategoryResolver.class,
    keysResolver = SObjectMetadataCategoryResolver.class)
public class DeletedObject extends AbstractObjectTrigger {

  @Override
  protected void addExtraConditions(List<String> whereConditions) {
    // Joined with " and " after the date bounds, for example "LastModifiedDate > <since>.000+0000
    // and IsDeleted = true".
    whereConditions.add("IsDeleted = true");

  }

  @Override
  protected Class getQueryCmdClass() {
    return QueryAllCmd.class;
  }

  @Override
  protected String getWatermarkField() {
    return WATERMARK_FIELD_MODIFIED;
  }
}
