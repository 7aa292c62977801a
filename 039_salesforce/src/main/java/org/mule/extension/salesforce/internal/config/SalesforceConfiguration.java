/*
 * Declares the single connector configuration and ties together its operation classes, connection
 * providers and event sources, which the Mule extension framework discovers through the
 * annotations. It also holds the Apex parameter group. When the runtime disposes the
 * configuration, it releases state held by MapperFactory.
 */
package org.mule.extension.salesforce.internal.config;

import org.mule.connectors.commons.template.config.ConnectorConfig;
import org.mule.extension.salesforce.api.param.ApexSettingsParams;
import org.mule.extension.salesforce.internal.connection.provider.BasicConnectionProvider;
import org.mule.extension.salesforce.internal.connection.provider.JWTConnectionProvider;
import org.mule.extension.salesforce.internal.connection.provider.OAuthConnectionProvider;
import org.mule.extension.salesforce.internal.connection.provider.OAuthUserPassConnectionProvider;
import org.mule.extension.salesforce.internal.connection.provider.SAMLConnectionProvider;
import org.mule.extension.salesforce.internal.mapping.factory.MapperFactory;
import org.mule.extension.salesforce.internal.operation.ApexOperations;
import org.mule.extension.salesforce.internal.operation.BulkOperations;
import org.mule.extension.salesforce.internal.operation.CoreOperations;
import org.mule.extension.salesforce.internal.operation.MetadataOperations;
import org.mule.extension.salesforce.internal.operation.SearchOperations;
import org.mule.extension.salesforce.internal.operation.StreamOperations;
import org.mule.extension.salesforce.internal.operation.UtilityOperations;
import org.mule.extension.salesforce.internal.source.DeletedObject;
import org.mule.extension.salesforce.internal.source.ModifiedObject;
import org.mule.extension.salesforce.internal.source.NewObject;
import org.mule.extension.salesforce.internal.source.ReplayStreamingChannelSource;
import org.mule.extension.salesforce.internal.source.ReplayTopicSource;
import org.mule.extension.salesforce.internal.source.SubscribeStreamingChannelSource;
import org.mule.extension.salesforce.internal.source.SubscribeTopicSource;
import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.Sources;
import org.mule.runtime.extension.api.annotation.connectivity.ConnectionProviders;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

/**
 * These annotation lists are the registration point: an operation, provider or source class absent
 * from them is not exposed under the configuration named "sfdc-config".
 */
@Operations({CoreOperations.class, SearchOperations.class, ApexOperations.class, BulkOperations.class, MetadataOperations.class,
    StreamOperations.class, UtilityOperations.class})
@ConnectionProviders({BasicConnectionProvider.class, JWTConnectionProvider.class, SAMLConnectionProvider.class,
    OAuthUserPassConnectionProvider.class, OAuthConnectionProvider.class})
@Configuration(name = "sfdc-config")
@Sources({ReplayTopicSource.class, SubscribeTopicSource.class, ReplayStreamingChannelSource.class,
    SubscribeStreamingChannelSource.class, NewObject.class, ModifiedObject.class, DeletedObject.class})
@DisplayName("Config")
public class SalesforceConfiguration implements Disposable, ConnectorConfig {

  // The framework fills this object from the parameters of ApexSettingsParams, shown to users
  // under the group name "Apex", which is the same text as Tabs.APEX.
  @ParameterGroup(name = "Apex")
  private ApexSettingsParams apexParameters;

  public ApexSettingsParams getApexParameters() {
    return apexParameters;
  }

  public void setApexParameters(ApexSettingsParams apexParameters) {
    this.apexParameters = apexParameters;
  }

  // Invoked by the runtime through Disposable when the configuration is torn down.
  @Override
  public void dispose() {
    // A static call, so what it releases is not scoped to this configuration instance.
    MapperFactory.dispose();
  }
}
