/*
 * Configures an object listener for newly created records. It adds no extra filter, uses the plain
 * query service call and names CreatedDate as the watermark field, and the parent class consumes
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

@Alias(value = "new-object-listener", description = "Listener for new objects.")
@DisplayName("On New Object")
@MetadataScope(outputResolver = SObjectMetadataResolver.class, keysResolver = SObjectMetadataResolver.class)
public class NewObjectSource extends AbstractObjectSource {

  @Override
  protected void addExtraConditions(List<String> whereConditions) {
    // There are no additional where conditions.
  }

  @Override
  protected IQueryCmd getQueryCommand() {
    return CoreService::query;
  }

  @Override
  protected String getWatermarkField() {
    // CreatedDate is set once when a record is created, so later edits to a record leave this
    // field's value unchanged.
    return "CreatedDate";
  }
}
