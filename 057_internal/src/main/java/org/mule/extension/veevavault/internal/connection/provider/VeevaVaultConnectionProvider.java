package org.mule.extension.veevavault.internal.connection.provider;

import org.mule.extension.veevavault.internal.connection.VeevaVaultConnection;
import org.mule.extension.veevavault.internal.param.BurstAPILimitConfig;
import org.mule.extension.veevavault.internal.param.BurstAPILimitProfile;
import org.mule.extension.veevavault.internal.param.DailyAPILimitConfig;
import org.mule.extension.veevavault.internal.param.DailyAPILimitProfile;
import org.mule.runtime.api.connection.CachedConnectionProvider;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.dsl.xml.ParameterDsl;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This basic authentication will ask for parameters to appear in the
 * configuration global element and also provides connection instances and the
 * way to disconnect and validate those connections. All connection related
 * parameters (values required in order to create a connection) must be declared
 * in the connection providers.
 * 
 */
public abstract class VeevaVaultConnectionProvider implements CachedConnectionProvider<VeevaVaultConnection> {

	private static final Logger logger = LoggerFactory.getLogger(VeevaVaultConnectionProvider.class);

	/**
	 * The timeout is copied into each connection when it is created. Expressions are not
	 * supported, so the value is fixed per configuration.
	 */
	@Parameter
	@Optional(defaultValue = "30000")
	@Placement(tab = "Advanced", order = 1)
	@Expression(ExpressionSupport.NOT_SUPPORTED)
	@DisplayName("Response Timout")
	protected int responseTimeout;

	/**
	 * NullSafe supplies a BurstAPILimitConfig when the profile is omitted. The field therefore
	 * never reaches a connection as null.
	 */
	@Parameter
	@Optional
	@Placement(tab = "Advanced", order = 2)
	@Expression(ExpressionSupport.NOT_SUPPORTED)
	@DisplayName("Burst API Limit Profile")
	@ParameterDsl(allowReferences = false)
	@NullSafe(defaultImplementingType = BurstAPILimitConfig.class)
	protected BurstAPILimitProfile burstApiLimitProfile;

	/**
	 * In the same way, an omitted daily profile becomes a DailyAPILimitConfig instead of null.
	 */
	@Parameter
	@Optional
	@Placement(tab = "Advanced", order = 3)
	@Expression(ExpressionSupport.NOT_SUPPORTED)
	@DisplayName("Daily API Limit Profile")
	@ParameterDsl(allowReferences = false)
	@NullSafe(defaultImplementingType = DailyAPILimitConfig.class)
	protected DailyAPILimitProfile dailyApiLimitProfile;

	/**
	 * Called to disconnect connections each time a connection is no longer
	 * needed. Stops the connection's HTTP client and clears its session.
	 */
	@Override
	public void disconnect(VeevaVaultConnection connection) {
		// Failures are logged and not rethrown, so releasing a connection never raises an error to
		// the runtime.
		try {
			connection.disconnect();
		} catch (Exception e) {
			logger.error("Error while disconnecting [" + connection.getVaultURL() + "]: " + e.getMessage(), e);
		}
	}

	public int getResponseTimeout() {
		return responseTimeout;
	}

	/**
	 * Checks whether the connection holds a session Id.
	 */
	@Override
	public ConnectionValidationResult validate(VeevaVaultConnection connection) {
		// This reflects only whether a session Id is held. A session that has expired on the
		// server still passes this check.
		return connection.isValid() ? ConnectionValidationResult.success()
				: ConnectionValidationResult.failure("Connection is not valid",
						new ConnectionException("Unable to Connect to Veeva Vault"));
	}
}
