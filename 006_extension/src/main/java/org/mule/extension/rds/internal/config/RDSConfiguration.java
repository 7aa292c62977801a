package org.mule.extension.rds.internal.config;

import org.mule.extension.rds.internal.operation.RDSOperations;
import org.mule.extension.rds.internal.provider.BasicConnectionProvider;
import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.connectivity.ConnectionProviders;

/**
 * The RDS configuration: the operations and the access-key connection provider.
 */
@Configuration(name = "config")
@Operations(RDSOperations.class)
@ConnectionProviders(BasicConnectionProvider.class)
public class RDSConfiguration {
}
