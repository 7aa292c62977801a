/*
 * Defines the Apex configuration. It exposes ApexOperations over any of the four listed connection
 * providers, and it is the only configuration here that carries a parameter group. The runtime
 * fills the Apex settings group from the user's configuration into apexParameters, which the
 * accessor pair then exposes.
 */
package org.mule.extension.salesforce.internal.config;

import org.mule.extension.salesforce.internal.connection.provider.BasicConnectionProvider;
import org.mule.extension.salesforce.internal.connection.provider.JWTConnectionProvider;
import org.mule.extension.salesforce.internal.connection.provider.OAuthUserPassConnectionProvider;
import org.mule.extension.salesforce.internal.connection.provider.SAMLConnectionProvider;
import org.mule.extension.salesforce.internal.operation.ApexOperations;
import org.mule.modules.salesforce.groups.ApexSettingsParameters;
import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.connectivity.ConnectionProviders;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

/**
 * The provider list is the same set of four that every configuration class in this package
 * declares, so any of them can back Apex calls.
 */
@Operations(ApexOperations.class)
@ConnectionProviders({BasicConnectionProvider.class,
    JWTConnectionProvider.class,
    SAMLConnectionProvider.class,
    OAuthUserPassConnectionProvider.class})
@Configuration(name = "sfdc-apex")
@DisplayName("Apex")
public class ApexConfiguration {

  /**
   * Apex Settings Parameters group.
   */
  @ParameterGroup(name = "Apex")
  private ApexSettingsParameters apexParameters;

  public ApexSettingsParameters getApexParameters() {
    return apexParameters;
  }

  public void setApexParameters(ApexSettingsParameters apexParameters) {
    this.apexParameters = apexParameters;
  }
}
