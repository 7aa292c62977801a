/*
 * Ties the operations class and two connection providers into a configuration named
 * dynamics-config. Each configuration instance uses one of the providers, and the operations
 * receive the connection that provider builds.
 */
package org.mule.extension.microsoftdynamics365.internal.config;

import org.mule.connectors.commons.template.config.ConnectorConfig;
import org.mule.extension.microsoftdynamics365.internal.connection.provider.OAuthConnectionProvider;
import org.mule.extension.microsoftdynamics365.internal.connection.provider.OAuthUsernamePasswordConnectionProvider;
import org.mule.extension.microsoftdynamics365.internal.operation.Dynamics365Operations;
import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.connectivity.ConnectionProviders;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

@Operations(Dynamics365Operations.class)
@ConnectionProviders({OAuthUsernamePasswordConnectionProvider.class, OAuthConnectionProvider.class})
@Configuration(name = "dynamics-config")
@DisplayName("Dynamics 365")
public class Dynamics365Configuration implements ConnectorConfig {
}
