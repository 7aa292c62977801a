/*
 * Configures an object listener that reports deleted records. It adds a deleted-row filter to the
 * inherited where clause, runs the query through queryAll, and tracks progress by
 * LastModifiedDate.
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

@Alias(value = "deleted-object-listener", description = "Listener for deleted objects.")
@DisplayName("On Deleted Object")
@MetadataScope(outputResolver = SObjectMetadataResolver.class, keysResolver = SObjectMetadataResolver.class)
@SampleData(ObjectSampleDataProvider.class)
public class DeletedObjectSource extends AbstractObjectSource {

  @Override
  public void addExtraConditions(List<String> whereConditions) {
    // This filter can only match when the query command returns deleted rows, which is why
    // getQueryCommand supplies queryAll and not the plain query.
    whereConditions.add("IsDeleted = true");
  }

  @Override
  public IQueryCmd getQueryCommand() {
    return CoreService::queryAll;
  }

  @Override
  public String getWatermarkField() {
    // Uses the same watermark field as the modified-object listener. Only the filter and the query
    // command differ.
    return "LastModifiedDate";
  }

}
