/*
 * Supplies pooled connections, each wrapping the configured Secret Key parameter. connect builds a
 * new JwtAcquaConnection from that value without any remote call. disconnect asks the connection
 * to invalidate itself and logs any exception instead of rethrowing it. validate reports success
 * for every connection without inspecting it.
 */
package org.mule.extension.jwt.acqua.internal.connection.provider;

import org.mule.extension.jwt.acqua.internal.connection.JwtAcquaConnection;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.api.connection.PoolingConnectionProvider;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JwtAcquaConnectionProvider implements PoolingConnectionProvider<JwtAcquaConnection>
{
	private final Logger LOGGER = LoggerFactory.getLogger(JwtAcquaConnectionProvider.class);

	@DisplayName("Secret Key")
	@Parameter
	private String secretKey;

	@Override
	public JwtAcquaConnection connect() throws ConnectionException
	{
		return new JwtAcquaConnection(secretKey);
	}

	@Override
	public void disconnect(JwtAcquaConnection connection)
	{
		try
		{
			connection.invalidate();
		}
		catch (Exception e)
		{
			// The exception is logged and not rethrown, so disconnect always returns normally.
			LOGGER.error("Error while disconnecting: " + e.getMessage(), e);
		}
	}

	@Override
	public ConnectionValidationResult validate(JwtAcquaConnection connection)
	{
		return ConnectionValidationResult.success();
	}
}
