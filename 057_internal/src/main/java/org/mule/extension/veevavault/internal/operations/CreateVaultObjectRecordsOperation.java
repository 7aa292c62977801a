/*
 * Exposes a Mule operation that creates records of one Vault object in bulk. It builds the
 * object's vobjects endpoint from the connection's API version and the selected object name. It
 * then hands that path, the format name, the metadata stream, the action "CREATE" and the
 * completion callback to a shared record utility. The method returns nothing itself; the response
 * stream or error reaches the flow through the callback. Object names come from the create type
 * keys resolver, and the input and output types come from the matching create resolvers.
 */
package org.mule.extension.veevavault.internal.operations;

import java.io.InputStream;

import javax.inject.Inject;

import org.mule.extension.veevavault.internal.connection.VeevaVaultConnection;
import org.mule.extension.veevavault.internal.error.ExecutionErrorTypeProvider;
import org.mule.extension.veevavault.internal.metadata.CreateVaultObjectInputTypeResolver;
import org.mule.extension.veevavault.internal.metadata.CreateVaultObjectOutputTypeResolver;
import org.mule.extension.veevavault.internal.metadata.CreateVaultObjectTypeKeysResolver;
import org.mule.extension.veevavault.internal.param.MetadataContentFormat;
import org.mule.extension.veevavault.internal.utils.VaultObjectRecordUtilities;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.core.api.el.ExpressionManager;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.metadata.TypeResolver;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.runtime.process.CompletionCallback;

/**
 * This class is a container for the operation to create Object Records on
 * Veeva Vault.
 */
@Throws(ExecutionErrorTypeProvider.class)
public class CreateVaultObjectRecordsOperation {

	/**
	 * Injected by the Mule runtime and forwarded unchanged to the record utility on every call.
	 * The utility instance itself is static, so one is shared by all instances of this class.
	 */
	@Inject
	ExpressionManager expressionManager;

	/**
	 * Instance of VaultObjectRecordUtilities utility.
	 */
	private static final VaultObjectRecordUtilities vaultObjectRecordUtilities = new VaultObjectRecordUtilities();

	/**
	 * Creates object records in a Vault.
	 */
	@MediaType(value = "*/*", strict = false)
	@OutputResolver(output = CreateVaultObjectOutputTypeResolver.class)
	@DisplayName("Create Object Records")
	public void createObjectRecords(@Connection VeevaVaultConnection connection,
			// Operation Parameters
			@Summary("Select object name to create on vault") @DisplayName("Object Name") @Expression(ExpressionSupport.SUPPORTED) @MetadataKeyId(CreateVaultObjectTypeKeysResolver.class) String objectName,

			@Summary("Select Metadata Type either CSV or JSON.") @DisplayName("Metadata Format") MetadataContentFormat metadataFormat,

			@Summary("Provide Vault Object metadata in CSV OR JSON format as Input Stream to create bulk object records on vault.") @Expression(ExpressionSupport.SUPPORTED) @DisplayName("Object Metadata") @TypeResolver(CreateVaultObjectInputTypeResolver.class) @Optional(defaultValue = "#[payload]") InputStream metadata,

			CompletionCallback<InputStream, Void> callback) {

		// The path is built from the connection's version and the raw object name, for example
		// version X and object Y give "/api/X/vobjects/Y".
		String apiString = String.format("/api/%s/vobjects/%s", connection.getVersion(), objectName);

		// The format enum is passed in its string form. The action string is what sets this call
		// apart: the delete operation sends the same path shape with "DELETE". Completion is
		// asynchronous, so the method returns before the request finishes.
		vaultObjectRecordUtilities.processVaultObjectRecords(connection, apiString, objectName, metadataFormat.toString(),
				metadata, "CREATE", expressionManager, callback);
	}
}
