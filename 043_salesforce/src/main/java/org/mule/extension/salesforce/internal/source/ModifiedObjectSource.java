/*
 * Configures an object listener for changed records. It adds no extra filter, uses the plain query
 * service call and names LastModifiedDate as the watermark field, and the parent class consumes
 * these three hooks.
 */
package org.mule.extension.salesforce.internal.source;

import java.util.List;

import org.mule.extension.salesforce.internal.metadata.SObjectMetadataResolver;
import org.mule.extension.salesforce.internal.operation.util.cmd.query.IQueryCmd;
import org.mule.extension.salesforce.internal.service.CoreService;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.metadata.MetadataScope;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

@Alias(value = "modified-object-listener", description = "Listener for modified objects.")
@DisplayName("On Modified Object")
@MetadataScope(outputResolver = SObjectMetadataResolver.class, keysResolver = SObjectMetadataResolver.class)
public class ModifiedObjectSource extends AbstractObjectSource {

  @Override
  protected void addExtraConditions(List<String> whereConditions) {
    // There are no additional where conditions.
  }

  @Override
  protected IQueryCmd getQueryCommand() {
    // Plain query suffices here because no IsDeleted filter is added, unlike the deleted-object
    // listener.
    return CoreService::query;
  }

  @Override
  protected String getWatermarkField() {
    // LastModifiedDate moves whenever an existing record is edited, so updates are seen, unlike
    // CreatedDate.
    return "LastModifiedDate";
  }
}
