/*
 * Configures an object listener for deleted records. It adds an IsDeleted filter, picks the
 * queryAll service call and names LastModifiedDate as the watermark field, and the parent class
 * consumes these three hooks.
 */
package org.mule.extension.salesforce.internal.source;

import java.util.List;

import org.mule.extension.salesforce.internal.metadata.SObjectMetadataResolver;
import org.mule.extension.salesforce.internal.operation.util.cmd.query.IQueryCmd;
import org.mule.extension.salesforce.internal.service.CoreService;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.metadata.MetadataScope;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

@Alias(value = "deleted-object-listener", description = "Listener for deleted objects.")
@DisplayName("On Deleted Object")
@MetadataScope(outputResolver = SObjectMetadataResolver.class, keysResolver = SObjectMetadataResolver.class)
public class DeletedObjectSource extends AbstractObjectSource {

  @Override
  protected void addExtraConditions(List<String> whereConditions) {
    // This filter depends on the queryAll call below, because in the Salesforce API deleted rows
    // are returned by queryAll and not by the plain query call.
    whereConditions.add("IsDeleted = true");
  }

  @Override
  protected IQueryCmd getQueryCommand() {
    return CoreService::queryAll;
  }

  @Override
  protected String getWatermarkField() {
    return "LastModifiedDate";
  }
}
