/*
 * Exposes bind and unbind as Mule operations on an LDAP connection. Each operation gets an
 * execution from newExecutionBuilder, which adds exception handlers that turn failures into
 * LDAPException with an LDAPErrorType, then runs a lambda that calls the matching
 * ConnectionOperationsService method. The service type comes from the
 * ConnectionOperationsServiceImpl constructor handed to the superclass, and the map that bind
 * returns is typed for metadata by LDAPEntryObjectClassMetadataResolver.
 */
package org.mule.extension.ldap.internal.operation;

import java.util.Map;

import org.mule.connectors.atlantic.commons.builder.execution.ExecutionBuilder;
import org.mule.connectors.atlantic.commons.builder.lambda.consumer.Consumer;
import org.mule.connectors.atlantic.commons.builder.lambda.function.TetraFunction;
import org.mule.connectors.commons.template.operation.ConnectorOperations;
import org.mule.extension.ldap.internal.config.LDAPConfiguration;
import org.mule.extension.ldap.internal.connection.LDAPConnection;
import org.mule.extension.ldap.internal.error.LDAPErrorType;
import org.mule.extension.ldap.internal.error.exception.LDAPException;
import org.mule.extension.ldap.internal.error.provider.LDAPErrorTypeProvider;
import org.mule.extension.ldap.internal.metadata.LDAPEntryObjectClassMetadataResolver;
import org.mule.extension.ldap.internal.service.ConnectionOperationsService;
import org.mule.extension.ldap.internal.service.ConnectionOperationsServiceImpl;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Password;

/**
 * The error types these operations may raise are the ones listed by LDAPErrorTypeProvider.
 */
@Throws(LDAPErrorTypeProvider.class)
public class ConnectionOperations 
	extends ConnectorOperations<LDAPConfiguration,LDAPConnection,ConnectionOperationsService> {

	public ConnectionOperations() {
		// The constructor reference is the factory given to the superclass for the service that
		// each execute lambda below takes as its first argument.
		super(ConnectionOperationsServiceImpl::new);
	}

	@OutputResolver(output = LDAPEntryObjectClassMetadataResolver.class)
	public Map<String, Object> bind(
		@Config LDAPConfiguration configuration, 
		@Connection LDAPConnection ldapConnection, 
		@DisplayName("Principal DN") @Optional String authDn,
		@DisplayName("Password") @Password @Optional String authPassword,
		@Optional String authentication)
	{
		// The withParam values reach the lambda after the service in call order, so authDn,
		// authPassword and authentication become bindDn, bindPassword and bindMechanism; swapping
		// two withParam calls would swap those arguments. All three are optional, and the lambda
		// forwards them to bind as it receives them.
		return this.newExecutionBuilder(configuration, ldapConnection)
			.execute((TetraFunction<ConnectionOperationsService, String, String, String, Map<String, Object>>) (connService, bindDn, bindPassword, bindMechanism) -> {
				return connService.bind(bindDn, bindPassword, bindMechanism);
			})
			.withParam(authDn)
			.withParam(authPassword)
			.withParam(authentication);
	}
	
	public void unbind(
		@Config LDAPConfiguration configuration,
		@Connection LDAPConnection ldapConnection)
	{
		// Nothing but the service is needed, so the Consumer takes one argument and no withParam
		// call follows.
		this.newExecutionBuilder(configuration, ldapConnection)
			.execute((Consumer<ConnectionOperationsService>) connService -> {
				connService.unbind();
			});
	}

	@Override
	protected ExecutionBuilder<ConnectionOperationsService> newExecutionBuilder(
		LDAPConfiguration config, LDAPConnection connection) 
	{
		// Every handler ends by throwing an LDAPException: the LDAPException handler rethrows it
		// with its own error type, the ConnectionException handler wraps as CONNECTIVITY keeping
		// the original message, and the Exception handler wraps as UNKNOWN.
		return super.newExecutionBuilder(config, connection)
			.withExceptionHandler(Exception.class, (exception) -> {
				throw new LDAPException(LDAPErrorType.UNKNOWN, exception);
			})
			.withExceptionHandler(LDAPException.class, (exception) -> {
				throw exception;
			})
			.withExceptionHandler(ConnectionException.class, (exception) -> {
				throw new LDAPException(exception.getMessage(), LDAPErrorType.CONNECTIVITY, exception);
			});
	}
}
