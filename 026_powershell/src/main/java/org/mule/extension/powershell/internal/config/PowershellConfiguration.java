/*
 * Declares the connector's one configuration, named "config", which binds the operations class to
 * the SSH-based connection provider. It has no parameters of its own, so host and login settings
 * come from the connection provider.
 */
package org.mule.extension.powershell.internal.config;

import org.mule.connectors.commons.template.config.ConnectorConfig;
import org.mule.extension.powershell.internal.connection.provider.PowershellConnectionProvider;
import org.mule.extension.powershell.internal.operation.PowershellOperations;
import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.connectivity.ConnectionProviders;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

@Operations(PowershellOperations.class)
@ConnectionProviders(PowershellConnectionProvider.class)
@Configuration(name = "config")
@DisplayName("Configuration")
public class PowershellConfiguration implements ConnectorConfig {
}
