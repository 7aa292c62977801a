/*
 * Exposes LDAP entry changes as Mule operations: adding, modifying, deleting and renaming whole
 * entries, and adding, modifying or deleting single- or multi-valued attributes on the entry named
 * by a DN. Every operation gets an execution from newExecutionBuilder and registers a lambda whose
 * first argument is the EntryService and whose other arguments come from the withParam calls, in
 * the same order. That lambda calls the EntryService method of the same name. Failures are turned
 * into LDAPException error types by the handlers that newExecutionBuilder adds.
 */
package org.mule.extension.ldap.internal.operation;

import java.util.List;
import java.util.Map;

import org.mule.connectors.atlantic.commons.builder.execution.ExecutionBuilder;
import org.mule.connectors.atlantic.commons.builder.lambda.consumer.BiConsumer;
import org.mule.connectors.atlantic.commons.builder.lambda.consumer.PentaConsumer;
import org.mule.connectors.atlantic.commons.builder.lambda.consumer.TriConsumer;
import org.mule.connectors.commons.template.operation.ConnectorOperations;
import org.mule.extension.ldap.internal.config.LDAPConfiguration;
import org.mule.extension.ldap.internal.connection.LDAPConnection;
import org.mule.extension.ldap.internal.error.LDAPErrorType;
import org.mule.extension.ldap.internal.error.exception.LDAPException;
import org.mule.extension.ldap.internal.error.provider.LDAPErrorTypeProvider;
import org.mule.extension.ldap.internal.metadata.LDAPEntryObjectClassMetadataResolver;
import org.mule.extension.ldap.internal.service.EntryService;
import org.mule.extension.ldap.internal.service.EntryServiceImpl;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.TypeResolver;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

@Throws(LDAPErrorTypeProvider.class)
public class EntryOperations
	extends ConnectorOperations<LDAPConfiguration,LDAPConnection,EntryService> {

	public EntryOperations() {
		// EntryServiceImpl's constructor is the factory handed to the superclass for the
		// EntryService that each lambda below receives first.
		super(EntryServiceImpl::new);
	}
	
	/**
	 * The entry map is the message content, and its type is resolved by
	 * LDAPEntryObjectClassMetadataResolver from the optional structuralObjectClass, which serves
	 * as the metadata key of the same resolver.
	 */
	@DisplayName("Add entry")
    public void add(
		@Config LDAPConfiguration configuration, 
        @Connection LDAPConnection ldapConnection,
        @Content @TypeResolver(LDAPEntryObjectClassMetadataResolver.class) Map<String,Object> entry,
        @MetadataKeyId(LDAPEntryObjectClassMetadataResolver.class) @Optional String structuralObjectClass)
    {
		// entry and structuralObjectClass reach the TriConsumer as entryMap and objectClass in
		// withParam order; an absent structuralObjectClass is forwarded to add as received.
		this.newExecutionBuilder(configuration, ldapConnection)
			.execute((TriConsumer<EntryService, Map<String, Object>, String>) (entryService,entryMap,objectClass) -> {
				entryService.add(entryMap, objectClass);
			})
			.withParam(entry)
			.withParam(structuralObjectClass);
    }

	/**
	 * Same parameters and metadata binding as add; only the service method called differs.
	 */
	@DisplayName("Modify entry")
    public void modify(
		@Config LDAPConfiguration configuration, 
        @Connection LDAPConnection ldapConnection,
        @Content @TypeResolver(LDAPEntryObjectClassMetadataResolver.class) Map<String,Object> entry,
        @MetadataKeyId(LDAPEntryObjectClassMetadataResolver.class) @Optional String structuralObjectClass)
    {
		this.newExecutionBuilder(configuration, ldapConnection)
			.execute((TriConsumer<EntryService, Map<String, Object>, String>) (entryService,entryMap,objectClass) -> {
				entryService.modify(entryMap, objectClass);
			})
			.withParam(entry)
			.withParam(structuralObjectClass);
    }

	@DisplayName("Delete entry")
    public void delete(
			@Config LDAPConfiguration configuration, 
	        @Connection LDAPConnection ldapConnection,
	        @DisplayName("DN") String dn)
	{
		// A single DN is all the service needs, so the BiConsumer takes the service plus that one
		// value.
		this.newExecutionBuilder(configuration, ldapConnection)
			.execute((BiConsumer<EntryService, String>) (entryService,dnValue) -> {
				entryService.delete(dnValue);
			})
			.withParam(dn);
	}
	
	@DisplayName("Rename entry")
	public void rename(
			@Config LDAPConfiguration configuration, 
	        @Connection LDAPConnection ldapConnection,
	        @Placement(order = 1) @DisplayName("Current DN") String oldDn, 
	        @Placement(order = 2) @DisplayName("New DN") String newDn)
	{
		this.newExecutionBuilder(configuration, ldapConnection)
			.execute((TriConsumer<EntryService, String, String>) (entryService,oldDnValue,newDnValue) -> {
				entryService.rename(oldDnValue, newDnValue);
			})
			.withParam(oldDn)
			.withParam(newDn);
	}

	/**
	 * ignoreInvalidAttribute defaults to false when not set; the primitive is boxed to Boolean to
	 * fit the PentaConsumer's last type argument.
	 */
	public void addSingleValueAttribute(
			@Config LDAPConfiguration configuration, 
	        @Connection LDAPConnection ldapConnection,
	        @DisplayName("DN") String dn, 
	        String attributeName, 
	        String attributeValue, 
	        @Optional(defaultValue="false") boolean ignoreInvalidAttribute)
	{
		// The four values after the service follow withParam order: dn, attributeName,
		// attributeValue, ignoreInvalidAttribute.
		this.newExecutionBuilder(configuration, ldapConnection)
			.execute((PentaConsumer<EntryService, String, String, String, Boolean>) (entryService,targetDn,attrName,attrValue,ignoreInvalid) -> {
				entryService.addSingleValueAttribute(targetDn, attrName, attrValue, ignoreInvalid);
			})
			.withParam(dn)
			.withParam(attributeName)
			.withParam(attributeValue)
			.withParam(ignoreInvalidAttribute);
	}

	/**
	 * Unlike the single-value form, the values arrive as the message content, a List<Object>, and
	 * the whole list is passed to the service in one call.
	 */
	public void addMultiValueAttribute(
			@Config LDAPConfiguration configuration, 
	        @Connection LDAPConnection ldapConnection,
	        @DisplayName("DN") String dn, 
	        String attributeName, 
	        @Content List<Object> attributeValues, 
	        @Optional(defaultValue="false") boolean ignoreInvalidAttribute)
	{
		this.newExecutionBuilder(configuration, ldapConnection)
			.execute((PentaConsumer<EntryService, String, String, List<Object>, Boolean>) (entryService,targetDn,attrName,attrValues,ignoreInvalid) -> {
				entryService.addMultiValueAttribute(targetDn, attrName, attrValues, ignoreInvalid);
			})
			.withParam(dn)
			.withParam(attributeName)
			.withParam(attributeValues)
			.withParam(ignoreInvalidAttribute);
	}
	
	/**
	 * Same shape as addSingleValueAttribute, with the same argument order, but the lambda calls
	 * modifySingleValueAttribute.
	 */
	public void modifySingleValueAttribute(
			@Config LDAPConfiguration configuration, 
	        @Connection LDAPConnection ldapConnection,
	        @DisplayName("DN") String dn, 
	        String attributeName, 
	        String attributeValue, 
	        @Optional(defaultValue="false") boolean ignoreInvalidAttribute)
	{
		this.newExecutionBuilder(configuration, ldapConnection)
			.execute((PentaConsumer<EntryService, String, String, String, Boolean>) (entryService,targetDn,attrName,attrValue,ignoreInvalid) -> {
				entryService.modifySingleValueAttribute(targetDn, attrName, attrValue, ignoreInvalid);
			})
			.withParam(dn)
			.withParam(attributeName)
			.withParam(attributeValue)
			.withParam(ignoreInvalidAttribute);
	}

	/**
	 * Mirrors addMultiValueAttribute, sending the content list to modifyMultiValueAttribute
	 * instead.
	 */
	public void modifyMultiValueAttribute(
			@Config LDAPConfiguration configuration, 
	        @Connection LDAPConnection ldapConnection,
	        @DisplayName("DN") String dn, 
	        String attributeName, 
	        @Content List<Object> attributeValues, 
	        @Optional(defaultValue="false") boolean ignoreInvalidAttribute)
	{
		this.newExecutionBuilder(configuration, ldapConnection)
			.execute((PentaConsumer<EntryService, String, String, List<Object>, Boolean>) (entryService,targetDn,attrName,attrValues,ignoreInvalid) -> {
				entryService.modifyMultiValueAttribute(targetDn, attrName, attrValues, ignoreInvalid);
			})
			.withParam(dn)
			.withParam(attributeName)
			.withParam(attributeValues)
			.withParam(ignoreInvalidAttribute);
	}

	/**
	 * Here attributeValue is optional, unlike the add and modify single-value operations, so the
	 * service may receive a null value and decides what that means.
	 */
	public void deleteSingleValueAttribute(
			@Config LDAPConfiguration configuration, 
	        @Connection LDAPConnection ldapConnection,
	        @DisplayName("DN") String dn, 
	        String attributeName, 
	        @Optional String attributeValue, 
	        @Optional(defaultValue="false") boolean ignoreInvalidAttribute)
	{
		this.newExecutionBuilder(configuration, ldapConnection)
			.execute((PentaConsumer<EntryService, String, String, String, Boolean>) (entryService,targetDn,attrName,attrValue,ignoreInvalid) -> {
				entryService.deleteSingleValueAttribute(targetDn, attrName, attrValue, ignoreInvalid);
			})
			.withParam(dn)
			.withParam(attributeName)
			.withParam(attributeValue)
			.withParam(ignoreInvalidAttribute);
	}

	/**
	 * attributeValues is required content here, unlike the optional value of
	 * deleteSingleValueAttribute.
	 */
	public void deleteMultiValueAttribute(
			@Config LDAPConfiguration configuration, 
	        @Connection LDAPConnection ldapConnection,
	        @DisplayName("DN") String dn, 
	        String attributeName, 
	        @Content List<Object> attributeValues, 
	        @Optional(defaultValue="false") boolean ignoreInvalidAttribute)
	{
		this.newExecutionBuilder(configuration, ldapConnection)
			.execute((PentaConsumer<EntryService, String, String, List<Object>, Boolean>) (entryService,targetDn,attrName,attrValues,ignoreInvalid) -> {
				entryService.deleteMultiValueAttribute(targetDn, attrName, attrValues, ignoreInvalid);
			})
			.withParam(dn)
			.withParam(attributeName)
			.withParam(attributeValues)
			.withParam(ignoreInvalidAttribute);
	}

	@Override
	protected ExecutionBuilder<EntryService> newExecutionBuilder(
		LDAPConfiguration config, 
		LDAPConnection connection) 
	{
		// Same handler set as ConnectionOperations: an LDAPException is rethrown with the error
		// type it already carries, a ConnectionException is rewrapped as CONNECTIVITY keeping its
		// message, and the Exception handler wraps as UNKNOWN, so callers see LDAPException from
		// every handler.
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
