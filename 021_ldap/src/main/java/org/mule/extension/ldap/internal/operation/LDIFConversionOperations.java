/*
 * Runs the map-to-LDIF conversion through the shared execution builder with a null connection, and
 * maps any failure to an LDAPException.
 */
package org.mule.extension.ldap.internal.operation;

import java.util.Map;

import org.mule.connectors.atlantic.commons.builder.execution.ExecutionBuilder;
import org.mule.connectors.atlantic.commons.builder.lambda.function.BiFunction;
import org.mule.connectors.commons.template.operation.ConnectorOperations;
import org.mule.extension.ldap.internal.config.LDAPConfiguration;
import org.mule.extension.ldap.internal.connection.LDAPConnection;
import org.mule.extension.ldap.internal.error.LDAPErrorType;
import org.mule.extension.ldap.internal.error.exception.LDAPException;
import org.mule.extension.ldap.internal.error.provider.LDAPErrorTypeProvider;
import org.mule.extension.ldap.internal.service.LDIFConversionService;
import org.mule.extension.ldap.internal.service.LDIFConversionServiceImpl;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

/**
 * Converts an entry, given as a map, to LDIF. No server is involved, so the operation takes no connection.
 */
@Throws(LDAPErrorTypeProvider.class)
public class LDIFConversionOperations
	extends ConnectorOperations<LDAPConfiguration, LDAPConnection, LDIFConversionService> {

	public LDIFConversionOperations() {
		// Supplies the LDIFConversionServiceImpl constructor as the factory for the conversion
		// service.
		super(LDIFConversionServiceImpl::new);
	}

	@DisplayName("LDAP entry to LDIF")
	public String ldapEntryToLdif(
		@Config LDAPConfiguration configuration,
		@Content Map<String, Object> entry)
	{
		// Null takes the place of the connection, since the operation declares no @Connection
		// parameter; the @Content map is the only argument passed to the service function.
		return this.newExecutionBuilder(configuration, null)
			.execute((BiFunction<LDIFConversionService, Map<String, Object>, String>) LDIFConversionService::ldapEntryToLdif)
			.withParam(entry);
	}

	/**
	 * Only two handlers: with no connection there is no ConnectionException case, so a failure is
	 * either an LDAPException, rethrown unchanged, or wrapped as UNKNOWN with the original as its
	 * cause.
	 */
	@Override
	protected ExecutionBuilder<LDIFConversionService> newExecutionBuilder(
		LDAPConfiguration config,
		LDAPConnection connection)
	{
		return super.newExecutionBuilder(config, connection)
			.withExceptionHandler(Exception.class, (exception) -> {
				throw new LDAPException(LDAPErrorType.UNKNOWN, exception);
			})
			.withExceptionHandler(LDAPException.class, (exception) -> {
				throw exception;
			});
	}
}
