/*
 * Exposes a Mule operation that deletes records of one Vault object in bulk. It targets the same
 * vobjects endpoint as record creation, built from the connection's API version and the selected
 * object name. It passes the stream, format and callback to the shared record utility with the
 * action "DELETE". Nothing is returned directly; the Vault response or an error is delivered
 * through the completion callback. Keys, input type and output type come from the delete-specific
 * resolvers.
 */
package org.mule.extension.veevavault.internal.operations;

import java.io.InputStream;

import javax.inject.Inject;

import org.mule.extension.veevavault.internal.connection.VeevaVaultConnection;
import org.mule.extension.veevavault.internal.error.ExecutionErrorTypeProvider;
import org.mule.extension.veevavault.internal.metadata.DeleteVaultObjectInputTypeResolver;
import org.mule.extension.veevavault.internal.metadata.DeleteVaultObjectOutputTypeResolver;
import org.mule.extension.veevavault.internal.metadata.DeleteVaultObjectTypeKeysResolver;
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
 * This class is a container for the operation to delete Object Records on
 * Veeva Vault.
 */
@Throws(ExecutionErrorTypeProvider.class)
public class DeleteVaultObjectRecordsOperation {

	/**
	 * Filled by the Mule runtime and handed to the record utility. The utility is a static
	 * instance shared across all instances of this class.
	 */
	@Inject
	ExpressionManager expressionManager;

	/**
	 * Instance of VaultObjectRecordUtilities utility.
	 */
	private static final VaultObjectRecordUtilities vaultObjectRecordUtilities = new VaultObjectRecordUtilities();

	/**
	 * 
	 * Delete object records in a Vault.
	 */
	@MediaType(value = "*/*", strict = false)
	@OutputResolver(output = DeleteVaultObjectOutputTypeResolver.class)
	@DisplayName("Delete Object Records")
	public void deleteObjectRecords(@Connection VeevaVaultConnection connection,

			@Summary("Provide object name to create on vault") @DisplayName("Object Name") @Expression(ExpressionSupport.SUPPORTED) @MetadataKeyId(DeleteVaultObjectTypeKeysResolver.class) String objectName,

			@Summary("Select Metadata Type either CSV or JSON.") @DisplayName("Metadata Format") MetadataContentFormat metadataFormat,

			@Summary("Provide Vault Object metadata in CSV OR JSON format as Input Stream to create bulk object records on vault.") @Expression(ExpressionSupport.SUPPORTED) @DisplayName("Object Metadata") @TypeResolver(DeleteVaultObjectInputTypeResolver.class) @Optional(defaultValue = "#[payload]") InputStream metadata,

			CompletionCallback<InputStream, Void> callback) {

		// The path carries no delete marker, for example version X and object Y give
		// "/api/X/vobjects/Y". The action passed below is the only thing that distinguishes it
		// from a create.
		String apiString = String.format("/api/%s/vobjects/%s", connection.getVersion(), objectName);

		// "DELETE" selects the removal behaviour in the shared utility. The metadata stream
		// defaults to the message payload when the parameter is not set. The result arrives
		// through the callback after this method returns.
		vaultObjectRecordUtilities.processVaultObjectRecords(connection, apiString, objectName, metadataFormat.toString(),
				metadata, "DELETE", expressionManager, callback);
	}
}
