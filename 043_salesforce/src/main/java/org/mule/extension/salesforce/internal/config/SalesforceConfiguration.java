/*
 * Declares the extension's configuration element, named sfdc-config, and binds to it the operation
 * classes, the four connection providers and the seven message sources listed in its annotations.
 * The runtime creates the instance and fills its fields from the element: the Apex parameter group
 * as an ApexSettingsParams, plus a read timeout and its unit that default to 0 and SECONDS. The
 * getters only expose what was filled in, with no conversion or checks, so pairing the number with
 * its unit is left to whoever reads them. An operation or source class missing from these
 * annotation lists is not offered under this configuration.
 */
package org.mule.extension.salesforce.internal.config;

import java.util.concurrent.TimeUnit;

import org.mule.extension.salesforce.api.param.ApexSettingsParams;
import org.mule.extension.salesforce.internal.operation.apex.InvokeApexRestMethodOperation;
import org.mule.extension.salesforce.internal.operation.apex.InvokeApexSoapMethodOperation;
import org.mule.extension.salesforce.internal.operation.bulk.v1.AbortJobOperation;
import org.mule.extension.salesforce.internal.operation.bulk.v1.BatchInfoListOperation;
import org.mule.extension.salesforce.internal.operation.bulk.v1.BatchInfoOperation;
import org.mule.extension.salesforce.internal.operation.bulk.v1.BatchResultOperation;
import org.mule.extension.salesforce.internal.operation.bulk.v1.BatchResultStreamOperation;
import org.mule.extension.salesforce.internal.operation.bulk.v1.CloseJobOperation;
import org.mule.extension.salesforce.internal.operation.bulk.v1.CreateBatchForQueryOperation;
import org.mule.extension.salesforce.internal.operation.bulk.v1.CreateBatchOperation;
import org.mule.extension.salesforce.internal.operation.bulk.v1.CreateBatchStreamOperation;
import org.mule.extension.salesforce.internal.operation.bulk.v1.CreateJobOperation;
import org.mule.extension.salesforce.internal.operation.bulk.v1.JobInfoOperation;
import org.mule.extension.salesforce.internal.operation.bulk.v1.QueryResultListOperation;
import org.mule.extension.salesforce.internal.operation.bulk.v1.QueryResultStreamByIdOperation;
import org.mule.extension.salesforce.internal.operation.bulk.v1.QueryResultStreamOperation;
import org.mule.extension.salesforce.internal.operation.bulk.v2.AbortJobBulkApiV2Operation;
import org.mule.extension.salesforce.internal.operation.bulk.v2.AbortQueryJobBulkApiV2Operation;
import org.mule.extension.salesforce.internal.operation.bulk.v2.CreateJobBulkApiV2Operation;
import org.mule.extension.salesforce.internal.operation.bulk.v2.CreateQueryJobBulkApiV2Operation;
import org.mule.extension.salesforce.internal.operation.bulk.v2.DeleteJobBulkApiV2Operation;
import org.mule.extension.salesforce.internal.operation.bulk.v2.DeleteQueryJobBulkApiV2Operation;
import org.mule.extension.salesforce.internal.operation.bulk.v2.GetAllJobsBulkApiV2Operation;
import org.mule.extension.salesforce.internal.operation.bulk.v2.GetAllQueryBulkApiV2Jobs;
import org.mule.extension.salesforce.internal.operation.bulk.v2.GetJobStateBulkApiV2Operation;
import org.mule.extension.salesforce.internal.operation.bulk.v2.GetQueryJobInfoBulkApiV2Operation;
import org.mule.extension.salesforce.internal.operation.bulk.v2.GetQueryJobResultsBulkApiV2Operation;
import org.mule.extension.salesforce.internal.operation.bulk.v2.RetrieveJobFailedResultsBulkApiV2Operation;
import org.mule.extension.salesforce.internal.operation.bulk.v2.RetrieveJobSuccessfulResultsBulkApiV2Operation;
import org.mule.extension.salesforce.internal.operation.core.ConvertLeadOperation;
import org.mule.extension.salesforce.internal.operation.core.CreateOperation;
import org.mule.extension.salesforce.internal.operation.core.DeleteOperation;
import org.mule.extension.salesforce.internal.operation.core.FindDuplicatesByIdsOperation;
import org.mule.extension.salesforce.internal.operation.core.FindDuplicatesOperation;
import org.mule.extension.salesforce.internal.operation.core.MergeOperation;
import org.mule.extension.salesforce.internal.operation.core.PublishPlatformEventMessageOperation;
import org.mule.extension.salesforce.internal.operation.core.PublishStreamingChannelOperation;
import org.mule.extension.salesforce.internal.operation.core.PublishTopicOperation;
import org.mule.extension.salesforce.internal.operation.core.PushGenericEventOperation;
import org.mule.extension.salesforce.internal.operation.core.QueryAllOperation;
import org.mule.extension.salesforce.internal.operation.core.QueryOperation;
import org.mule.extension.salesforce.internal.operation.core.RetrieveOperation;
import org.mule.extension.salesforce.internal.operation.core.SearchOperation;
import org.mule.extension.salesforce.internal.operation.core.UpdateOperation;
import org.mule.extension.salesforce.internal.operation.core.UpsertOperation;
import org.mule.extension.salesforce.internal.operation.metadata.CreateMetadataOperation;
import org.mule.extension.salesforce.internal.operation.metadata.DeleteMetadataOperation;
import org.mule.extension.salesforce.internal.operation.metadata.DeployMetadataOperation;
import org.mule.extension.salesforce.internal.operation.metadata.DescribeGlobalOperation;
import org.mule.extension.salesforce.internal.operation.metadata.DescribeMetadataOperation;
import org.mule.extension.salesforce.internal.operation.metadata.DescribeSObjectOperation;
import org.mule.extension.salesforce.internal.operation.metadata.ListMetadataOperation;
import org.mule.extension.salesforce.internal.operation.metadata.ReadMetadataOperation;
import org.mule.extension.salesforce.internal.operation.metadata.RenameMetadataOperation;
import org.mule.extension.salesforce.internal.operation.metadata.RetrieveMetadataOperation;
import org.mule.extension.salesforce.internal.operation.metadata.UpdateMetadataOperation;
import org.mule.extension.salesforce.internal.operation.metadata.UpsertMetadataOperation;
import org.mule.extension.salesforce.internal.operation.utility.ChangeOwnPasswordOperation;
import org.mule.extension.salesforce.internal.operation.utility.GetDeletedOperation;
import org.mule.extension.salesforce.internal.operation.utility.GetServerTimestampOperation;
import org.mule.extension.salesforce.internal.operation.utility.GetUpdatedOperation;
import org.mule.extension.salesforce.internal.operation.utility.GetUserInfoOperation;
import org.mule.extension.salesforce.internal.operation.utility.ResetPasswordOperation;
import org.mule.extension.salesforce.internal.operation.utility.SetPasswordOperation;
import org.mule.extension.salesforce.internal.connection.provider.BasicConnectionProvider;
import org.mule.extension.salesforce.internal.connection.provider.OAuthUsernamePasswordConnectionProvider;
import org.mule.extension.salesforce.internal.connection.provider.JWTConnectionProvider;
import org.mule.extension.salesforce.internal.connection.provider.OAuthConnectionProvider;
import org.mule.extension.salesforce.internal.source.NewObjectSource;
import org.mule.extension.salesforce.internal.source.ModifiedObjectSource;
import org.mule.extension.salesforce.internal.source.DeletedObjectSource;
import org.mule.extension.salesforce.internal.source.SubscribeTopicSource;
import org.mule.extension.salesforce.internal.source.ReplayTopicSource;
import org.mule.extension.salesforce.internal.source.SubscribeStreamingChannelSource;
import org.mule.extension.salesforce.internal.source.ReplayStreamingChannelSource;
import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.Sources;
import org.mule.runtime.extension.api.annotation.connectivity.ConnectionProviders;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

import com.garletia.connectors.commons.template.config.ConnectorConfig;

/**
 * The connector's one configuration: every connection provider, operation and source of the connector, the Apex settings and
 * the read timeout that operations use unless they set their own.
 */
@Operations({InvokeApexRestMethodOperation.class, InvokeApexSoapMethodOperation.class, AbortJobOperation.class, BatchInfoListOperation.class, BatchInfoOperation.class, BatchResultOperation.class, BatchResultStreamOperation.class, CloseJobOperation.class, CreateBatchForQueryOperation.class, CreateBatchOperation.class, CreateBatchStreamOperation.class, CreateJobOperation.class, JobInfoOperation.class, QueryResultListOperation.class, QueryResultStreamByIdOperation.class, QueryResultStreamOperation.class, AbortJobBulkApiV2Operation.class, AbortQueryJobBulkApiV2Operation.class, CreateJobBulkApiV2Operation.class, CreateQueryJobBulkApiV2Operation.class, DeleteJobBulkApiV2Operation.class, DeleteQueryJobBulkApiV2Operation.class, GetAllJobsBulkApiV2Operation.class, GetAllQueryBulkApiV2Jobs.class, GetJobStateBulkApiV2Operation.class, GetQueryJobInfoBulkApiV2Operation.class, GetQueryJobResultsBulkApiV2Operation.class, RetrieveJobFailedResultsBulkApiV2Operation.class, RetrieveJobSuccessfulResultsBulkApiV2Operation.class, ConvertLeadOperation.class, CreateOperation.class, DeleteOperation.class, FindDuplicatesByIdsOperation.class, FindDuplicatesOperation.class, MergeOperation.class, PublishPlatformEventMessageOperation.class, PublishStreamingChannelOperation.class, PublishTopicOperation.class, PushGenericEventOperation.class, QueryAllOperation.class, QueryOperation.class, RetrieveOperation.class, SearchOperation.class, UpdateOperation.class, UpsertOperation.class, CreateMetadataOperation.class, DeleteMetadataOperation.class, DeployMetadataOperation.class, DescribeGlobalOperation.class, DescribeMetadataOperation.class, DescribeSObjectOperation.class, ListMetadataOperation.class, ReadMetadataOperation.class, RenameMetadataOperation.class, RetrieveMetadataOperation.class, UpdateMetadataOperation.class, UpsertMetadataOperation.class, ChangeOwnPasswordOperation.class, GetDeletedOperation.class, GetServerTimestampOperation.class, GetUpdatedOperation.class, GetUserInfoOperation.class, ResetPasswordOperation.class, SetPasswordOperation.class})
@ConnectionProviders({BasicConnectionProvider.class, OAuthUsernamePasswordConnectionProvider.class, JWTConnectionProvider.class, OAuthConnectionProvider.class})
@Sources({NewObjectSource.class, ModifiedObjectSource.class, DeletedObjectSource.class, SubscribeTopicSource.class, ReplayTopicSource.class, SubscribeStreamingChannelSource.class, ReplayStreamingChannelSource.class})
@Configuration(name = "sfdc-config")
@DisplayName("Config")
public class SalesforceConfiguration implements ConnectorConfig {

  // A parameter group, so the fields that ApexSettingsParams declares become attributes of this
  // configuration, shown under the Apex heading rather than as one nested value. The runtime
  // builds the ApexSettingsParams from those attributes and stores it here. Adding a field to
  // ApexSettingsParams therefore adds an attribute to every sfdc-config element.
  @ParameterGroup(name = "Apex")
  private ApexSettingsParams apexParameters;

  // The number is read in the unit held by readTimeoutUnit, so 2 with MINUTES means 120 seconds,
  // which is what TimeUnit.MINUTES.toSeconds(2) returns. As a primitive long it reads 0 if the
  // runtime does not set it, the same as its declared default. ReadTimeoutParams declares a field
  // with the same name, type, default and Advanced placement.
  @Parameter
  @Optional(defaultValue = "0")
  @Placement(tab = "Advanced")
  @Summary("Read timeout of the requests sent to Salesforce; 0 waits forever.")
  private long readTimeout;

  // Unlike the matching field of ReadTimeoutParams, this one has no initializer, so SECONDS comes
  // only from the runtime applying the declared default. An instance built outside the runtime
  // holds null here. Any conversion through getReadTimeoutUnit would then throw a
  // NullPointerException before a timeout could be computed.
  @Parameter
  @Optional(defaultValue = "SECONDS")
  @Placement(tab = "Advanced")
  private TimeUnit readTimeoutUnit;

  // Returns the stored group object itself rather than a copy. Every caller therefore sees the
  // same Apex settings, and a change made through one caller is seen by the others.
  public ApexSettingsParams getApexParameters() {
    return apexParameters;
  }

  // Returns the bare number with no unit applied, so a reader combines it with getReadTimeoutUnit.
  // For example, getReadTimeoutUnit().toMillis(getReadTimeout()) turns 30 with SECONDS into 30000
  // milliseconds. TimeUnit conversions saturate at Long.MAX_VALUE instead of overflowing, so a
  // very large value in a coarse unit stays at that maximum.
  public long getReadTimeout() {
    return readTimeout;
  }

  // Returns the unit as stored. Whatever unit is chosen, the default readTimeout of 0 converts to
  // 0, so changing only the unit leaves the default timeout unchanged. The unit matters only once
  // readTimeout is nonzero: 5 gives 5000 milliseconds in SECONDS but 300000 in MINUTES.
  public TimeUnit getReadTimeoutUnit() {
    return readTimeoutUnit;
  }
}
