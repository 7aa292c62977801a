/*
 * Declares the single configuration element, named sfdc-config and shown as Config, to which the
 * extension runtime attaches every other component of the connector. Its annotations register
 * eight operation classes, nine connection providers and seven message sources. The providers are
 * plain and cached variants of basic, JWT, SAML and OAuth username-password login, plus an OAuth
 * provider with no cached twin. An operation, provider or source can be used from this config only
 * if its class is listed here, so a new class left out of these lists stays invisible to the
 * runtime. The only state is the Apex settings group: the runtime fills it from the config
 * element, and operations read it through the getter.
 */
package org.mule.extension.salesforce.internal.config;

import com.garletia.connectors.commons.template.config.ConnectorConfig;

import org.mule.extension.salesforce.api.param.ApexSettingsParams;
import org.mule.extension.salesforce.internal.connection.provider.BasicConnectionProvider;
import org.mule.extension.salesforce.internal.connection.provider.CachedBasicConnectionProvider;
import org.mule.extension.salesforce.internal.connection.provider.CachedJWTConnectionProvider;
import org.mule.extension.salesforce.internal.connection.provider.CachedOauthUserPassConnectionProvider;
import org.mule.extension.salesforce.internal.connection.provider.CachedSAMLConnectionProvider;
import org.mule.extension.salesforce.internal.connection.provider.JWTConnectionProvider;
import org.mule.extension.salesforce.internal.connection.provider.OAuthConnectionProvider;
import org.mule.extension.salesforce.internal.connection.provider.OAuthUserPassConnectionProvider;
import org.mule.extension.salesforce.internal.connection.provider.SAMLConnectionProvider;
import org.mule.extension.salesforce.internal.operation.ApexOperations;
import org.mule.extension.salesforce.internal.operation.BatchOperations;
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
import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.Sources;
import org.mule.runtime.extension.api.annotation.connectivity.ConnectionProviders;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

/**
 * This class represents an extension configuration, values set in this class are commonly used across multiple
 * operations.
 */
@Operations({CoreOperations.class, SearchOperations.class, ApexOperations.class, BulkOperations.class,
    MetadataOperations.class, StreamOperations.class, UtilityOperations.class, BatchOperations.class})
@ConnectionProviders({BasicConnectionProvider.class, JWTConnectionProvider.class, SAMLConnectionProvider.class,
    OAuthUserPassConnectionProvider.class, OAuthConnectionProvider.class, CachedBasicConnectionProvider.class,
    CachedOauthUserPassConnectionProvider.class, CachedSAMLConnectionProvider.class,
    CachedJWTConnectionProvider.class
})
@Configuration(name = "sfdc-config")
@Sources({ReplayTopicSource.class, SubscribeTopicSource.class, ReplayStreamingChannelSource.class,
    SubscribeStreamingChannelSource.class, NewObject.class, ModifiedObject.class, DeletedObject.class})
@DisplayName("Config")
public class SalesforceConfiguration implements ConnectorConfig {

  // Because this is a parameter group rather than a single parameter, each field of
  // ApexSettingsParams appears as its own attribute under an Apex group on the config element, and
  // the runtime builds the object and injects it here. Until that injection happens the field is
  // null, so reading it before the configuration is set up yields null.
  @ParameterGroup(name = "Apex")
  private ApexSettingsParams apexParameters;

  // Returns the held reference itself, so changes a caller makes through it are seen by every
  // other reader of this configuration.
  public ApexSettingsParams getApexParameters() {
    return apexParameters;
  }

  public void setApexParameters(ApexSettingsParams apexParameters) {
    this.apexParameters = apexParameters;
  }
}
