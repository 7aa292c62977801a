/*
 * Exposes the directory read operations to Mule flows and turns their parameters into calls on the
 * search service. Each operation asks newExecutionBuilder for a builder bound to the configuration
 * and connection, then registers a typed function. It feeds the arguments in with withParam, whose
 * order must match the function's parameters after the service. The search operations first pack
 * their many options into a SearchOperationParameters through one helper. Where it is used, the
 * show-attributes-as-objects setting is read from the configuration rather than taken as an
 * operation parameter.
 */
package org.mule.extension.ldap.internal.operation;

import java.util.List;
import java.util.Map;

import org.mule.connectors.atlantic.commons.builder.execution.ExecutionBuilder;
import org.mule.connectors.atlantic.commons.builder.lambda.function.BiFunction;
import org.mule.connectors.atlantic.commons.builder.lambda.function.TetraFunction;
import org.mule.connectors.commons.template.operation.ConnectorOperations;
import org.mule.extension.ldap.api.model.SearchScope;
import org.mule.extension.ldap.internal.config.LDAPConfiguration;
import org.mule.extension.ldap.internal.connection.LDAPConnection;
import org.mule.extension.ldap.internal.error.LDAPErrorType;
import org.mule.extension.ldap.internal.error.exception.LDAPException;
import org.mule.extension.ldap.internal.error.provider.LDAPErrorTypeProvider;
import org.mule.extension.ldap.internal.metadata.LDAPEntryObjectClassMetadataResolver;
import org.mule.extension.ldap.internal.service.EntrySearchService;
import org.mule.extension.ldap.internal.service.EntrySearchServiceImpl;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.runtime.streaming.PagingProvider;

/**
 * Read operations: lookup, exists, search, paged search and search one. Each one delegates to EntrySearchService
 * through the execution builder, with the same error mapping as the other operations.
 */
@Throws(LDAPErrorTypeProvider.class)
public class EntrySearchOperations
	extends ConnectorOperations<LDAPConfiguration, LDAPConnection, EntrySearchService> {

	public EntrySearchOperations() {
		// Gives the base class the EntrySearchServiceImpl constructor as the factory for the
		// service handed to each function below.
		super(EntrySearchServiceImpl::new);
	}

	@DisplayName("Lookup")
	@OutputResolver(output = LDAPEntryObjectClassMetadataResolver.class)
	public Map<String, Object> lookup(
		@Config LDAPConfiguration configuration,
		@Connection LDAPConnection ldapConnection,
		@DisplayName("DN") String dn,
		@Optional @NullSafe List<String> attributes,
		@MetadataKeyId(LDAPEntryObjectClassMetadataResolver.class) @Optional String structuralObjectClass)
	{
		// The cast picks the four-argument form: the service plus the three withParam values in
		// order, which are dn, then attributes, then structuralObjectClass. The configuration flag
		// is captured by the lambda instead of being passed as a parameter.
		return this.newExecutionBuilder(configuration, ldapConnection)
			.execute((TetraFunction<EntrySearchService, String, List<String>, String, Map<String, Object>>) (searchService, dnValue, attrs, objectClass) ->
				searchService.lookup(dnValue, attrs, objectClass, configuration.isShowAttributesAsObjects()))
			.withParam(dn)
			.withParam(attributes)
			.withParam(structuralObjectClass);
	}

	@DisplayName("Exists")
	public boolean exists(
		@Config LDAPConfiguration configuration,
		@Connection LDAPConnection ldapConnection,
		@DisplayName("DN") String dn)
	{
		// The service's result comes back as a Boolean and is unboxed to the boolean return type.
		return this.newExecutionBuilder(configuration, ldapConnection)
			.execute((BiFunction<EntrySearchService, String, Boolean>) EntrySearchService::exists)
			.withParam(dn);
	}

	@DisplayName("Search")
	@OutputResolver(output = LDAPEntryObjectClassMetadataResolver.class)
	public List<Map<String, Object>> search(
		@Config LDAPConfiguration configuration,
		@Connection LDAPConnection ldapConnection,
		@DisplayName("Base DN") String baseDn,
		String filter,
		@Optional @NullSafe List<String> attributes,
		@Optional(defaultValue = "ONE_LEVEL") SearchScope scope,
		@Optional(defaultValue = "0") @Summary("Time limit in milliseconds, 0 for none") int timeout,
		@Optional(defaultValue = "0") @Summary("Maximum number of results, 0 for no limit") long maxResults,
		@Optional(defaultValue = "false") boolean returnObject,
		@Optional(defaultValue = "0") @Summary("Entries per page requested from the server, 0 for no paging") int pageSize,
		@MetadataKeyId(LDAPEntryObjectClassMetadataResolver.class) @Optional String structuralObjectClass)
	{
		// One parameter object carries every search option, so the function is a BiFunction of the
		// service and that object.
		return this.newExecutionBuilder(configuration, ldapConnection)
			.execute((BiFunction<EntrySearchService, SearchOperationParameters, List<Map<String, Object>>>) EntrySearchService::search)
			.withParam(searchParameters(configuration, baseDn, filter, attributes, scope, timeout, maxResults, returnObject, pageSize, structuralObjectClass));
	}

	@DisplayName("Paged result search")
	@OutputResolver(output = LDAPEntryObjectClassMetadataResolver.class)
	public PagingProvider<LDAPConnection, Map<String, Object>> pagedResultSearch(
		@Config LDAPConfiguration configuration,
		@Connection LDAPConnection ldapConnection,
		@DisplayName("Base DN") String baseDn,
		String filter,
		@Optional @NullSafe List<String> attributes,
		@Optional(defaultValue = "ONE_LEVEL") SearchScope scope,
		@Optional(defaultValue = "0") int timeout,
		@Optional(defaultValue = "0") long maxResults,
		@Optional(defaultValue = "false") boolean returnObject,
		@Optional(defaultValue = "0") int pageSize,
		@MetadataKeyId(LDAPEntryObjectClassMetadataResolver.class) @Optional String structuralObjectClass,
		@Optional @Summary("Attribute the server sorts the results by") String orderBy,
		@Optional(defaultValue = "true") boolean ascending,
		@Optional(defaultValue = "200") @Summary("Entries per page of the result") int fetchSize)
	{
		// fetchSize is captured by the lambda rather than passed with withParam, so only the
		// parameter object, orderBy and ascending fill the function's arguments, in that order.
		return this.newExecutionBuilder(configuration, ldapConnection)
			.execute((TetraFunction<EntrySearchService, SearchOperationParameters, String, Boolean, PagingProvider<LDAPConnection, Map<String, Object>>>) (searchService, parameters, order, asc) ->
				searchService.pagedResultSearch(parameters, order, asc, fetchSize))
			.withParam(searchParameters(configuration, baseDn, filter, attributes, scope, timeout, maxResults, returnObject, pageSize, structuralObjectClass))
			.withParam(orderBy)
			.withParam(ascending);
	}

	@DisplayName("Search one")
	@OutputResolver(output = LDAPEntryObjectClassMetadataResolver.class)
	public Map<String, Object> searchOne(
		@Config LDAPConfiguration configuration,
		@Connection LDAPConnection ldapConnection,
		@DisplayName("Base DN") String baseDn,
		String filter,
		@Optional @NullSafe List<String> attributes,
		@Optional(defaultValue = "ONE_LEVEL") SearchScope scope,
		@Optional(defaultValue = "0") int timeout,
		@Optional(defaultValue = "0") long maxResults,
		@Optional(defaultValue = "false") boolean returnObject,
		@MetadataKeyId(LDAPEntryObjectClassMetadataResolver.class) @Optional String structuralObjectClass)
	{
		// Passes a page size of 0, which the search operation's summary describes as no paging;
		// this operation offers no page size of its own.
		return this.newExecutionBuilder(configuration, ldapConnection)
			.execute((BiFunction<EntrySearchService, SearchOperationParameters, Map<String, Object>>) EntrySearchService::searchOne)
			.withParam(searchParameters(configuration, baseDn, filter, attributes, scope, timeout, maxResults, returnObject, 0, structuralObjectClass));
	}

	private SearchOperationParameters searchParameters(LDAPConfiguration configuration, String baseDn, String filter,
		List<String> attributes, SearchScope scope, int timeout, long maxResults, boolean returnObject, int pageSize,
		String structuralObjectClass)
	{
		// Base DN, filter, attributes and scope go to the builder's constructor and the rest
		// through setters, and build produces the object the service receives; the configuration
		// adds only the show-attributes-as-objects flag.
		return new SearchOperationParameters.SearchOperationsParametersBuilder(baseDn, filter, attributes, scope)
			.setTimeout(timeout)
			.setMaxResults(maxResults)
			.setReturnObject(returnObject)
			.setPageSize(pageSize)
			.setStructuralObjectClass(structuralObjectClass)
			.setShowAttributesAsObjects(configuration.isShowAttributesAsObjects())
			.build();
	}

	/**
	 * Overridden so that lookup, exists, search, pagedResultSearch and searchOne all share these
	 * handlers.
	 */
	@Override
	protected ExecutionBuilder<EntrySearchService> newExecutionBuilder(
		LDAPConfiguration config,
		LDAPConnection connection)
	{
		// Same mapping as the other operations: LDAPException keeps its type, ConnectionException becomes
		// CONNECTIVITY, and every other exception becomes UNKNOWN.
		return super.newExecutionBuilder(config, connection)
			.withExceptionHandler(Exception.class, (exception) -> {
				// The original exception is passed along as the cause argument, with UNKNOWN as
				// the type.
				throw new LDAPException(LDAPErrorType.UNKNOWN, exception);
			})
			.withExceptionHandler(LDAPException.class, (exception) -> {
				// Rethrown as it is, so an error type already set by the code that threw it is not
				// replaced by UNKNOWN.
				throw exception;
			})
			.withExceptionHandler(ConnectionException.class, (exception) -> {
				// Uses the connection error's message as the message of the new exception, and the
				// error itself as its cause.
				throw new LDAPException(exception.getMessage(), LDAPErrorType.CONNECTIVITY, exception);
			});
	}
}
