package org.mule.extension.jwt.acqua.internal.config;

import org.mule.extension.jwt.acqua.internal.connection.provider.JwtAcquaConnectionProvider;
import org.mule.extension.jwt.acqua.internal.operation.CreateJwtAcquaOperations;
import org.mule.extension.jwt.acqua.internal.operation.ParseJwtAcquaOperations;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.connectivity.ConnectionProviders;

/**
 * Binds the create and parse operations and the secret-key connection provider to this single configuration
 * element.
 */
@Operations({CreateJwtAcquaOperations.class, ParseJwtAcquaOperations.class})
@ConnectionProviders(JwtAcquaConnectionProvider.class)
public class JwtAcquaConfiguration {

}
