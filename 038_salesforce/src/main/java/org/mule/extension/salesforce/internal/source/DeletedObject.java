/*
 * Trigger for deleted records of the chosen object type: it adds an IsDeleted filter, runs the
 * query through QueryAllCmd and tracks progress by last-modified date, while the base class
 * handles fields, paging and watermarks.
 */
package org.mule.extension.salesforce.internal.source;

import java.util.List;

import org.mule.extension.salesforce.internal.datasense.SObjectMetadataCategoryResolver;
import org.mule.extension.salesforce.internal.operation.util.cmd.query.impl.QueryAllCmd;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.metadata.MetadataScope;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

@Alias(value = "deleted-object", description = "Listener for deleted objects.")
@DisplayName("On Deleted Object")
@MetadataScope(outputResolver = SObjectMetadataCategoryResolver.class, keysResolver = SObjectMetadataCategoryResolver.class)
public class DeletedObject extends AbstractObjectTrigger {

  @Override
  protected void addExtraConditions(List<String> whereConditions) {
    // ANDed with the watermark and since conditions, so only deleted rows changed after both are
    // returned.
    whereConditions.add("IsDeleted = true");
  }

  @Override
  protected Class getQueryCmdClass() {
    return QueryAllCmd.class;
  }

  @Override
  protected String getWatermarkField() {
    // Deletion changes a record's last-modified date, and only rows past the stored watermark are
    // read.
    return WATERMARK_FIELD_MODIFIED;
  }
}
