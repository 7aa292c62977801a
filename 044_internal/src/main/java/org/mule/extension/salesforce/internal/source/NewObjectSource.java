/*
 * Configures an object listener for newly created records. It adds no extra where conditions, runs
 * the plain query command, and uses CreatedDate as the watermark.
 */
package org.mule.extension.salesforce.internal.source;

import java.util.List;

import org.mule.extension.salesforce.internal.metadata.SObjectMetadataResolver;
import org.mule.extension.salesforce.internal.operation.util.cmd.query.IQueryCmd;
import org.mule.extension.salesforce.internal.sampledata.ObjectSampleDataProvider;
import org.mule.extension.salesforce.internal.service.CoreService;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.metadata.MetadataScope;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.sdk.api.annotation.data.sample.SampleData;

@Alias(value = "new-object-listener", description = "Listener for new objects.")
@DisplayName("On New Object")
@MetadataScope(outputResolver = SObjectMetadataResolver.class, keysResolver = SObjectMetadataResolver.class)
@SampleData(ObjectSampleDataProvider.class)
public class NewObjectSource extends AbstractObjectSource {

  /**
   * Adds no filter. The watermark alone separates new records from old ones.
   */
  @Override
  public void addExtraConditions(List<String> whereConditions) {}

  @Override
  public IQueryCmd getQueryCommand() {
    return CoreService::query;
  }

  @Override
  public String getWatermarkField() {
    // This watermark is the only difference from the modified-object listener. Later edits to a
    // record do not change CreatedDate, so an edit does not make the record qualify again.
    return "CreatedDate";
  }

}
