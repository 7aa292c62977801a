/*
 * Configures an object listener for changed records. It adds no extra where conditions, runs the
 * plain query command, and uses LastModifiedDate as the watermark, so a record is picked up again
 * each time an edit moves that field forward.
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

@Alias(value = "modified-object-listener", description = "Listener for modified objects.")
@DisplayName("On Modified Object")
@MetadataScope(outputResolver = SObjectMetadataResolver.class, keysResolver = SObjectMetadataResolver.class)
@SampleData(ObjectSampleDataProvider.class)
public class ModifiedObjectSource extends AbstractObjectSource {

  @Override
  public void addExtraConditions(List<String> whereConditions) {}

  @Override
  public IQueryCmd getQueryCommand() {
    // The plain query command, unlike queryAll in the deleted-object listener, leaves deleted rows
    // out.
    return CoreService::query;
  }

  @Override
  public String getWatermarkField() {
    // Switching this to CreatedDate would turn the listener into the new-object listener.
    return "LastModifiedDate";
  }

}
