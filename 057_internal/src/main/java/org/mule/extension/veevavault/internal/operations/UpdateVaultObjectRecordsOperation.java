/*
 * Bulk-updates records of one Vault object from a CSV or JSON stream as a non-blocking Mule
 * operation. The method builds the vobjects endpoint for the chosen object and hands everything to
 * the shared VaultObjectRecordUtilities with the action "UPDATE". The outcome reaches the flow
 * only through the CompletionCallback, which that utility must complete. Object names are listed
 * by UpdateVaultObjectTypeKeysResolver, and the input and output shapes come from the two
 * UpdateVaultObject resolvers.
 */
package org.mule.extension.veevavault.internal.operations;

import java.io.InputStream;

import javax.inject.Inject;

import org.mule.extension.veevavault.internal.connection.VeevaVaultConnection;
import org.mule.extension.veevavault.internal.error.ExecutionErrorTypeProvider;
import org.mule.extension.veevavault.internal.metadata.UpdateVaultObjectInputTypeResolver;
import org.mule.extension.veevavault.internal.metadata.UpdateVaultObjectOutputTypeResolver;
import org.mule.extension.veevavault.internal.metadata.UpdateVaultObjectTypeKeysResolver;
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

@Throws(ExecutionErrorTypeProvider.class)
public class UpdateVaultObjectRecordsOperation {

    @Inject
    ExpressionManager expressionManager;

    /**
     * One static instance serves every instance of this operation class, so it is shared across
     * concurrent executions.
     */
    private static final VaultObjectRecordUtilities vaultObjectRecordUtilities = new VaultObjectRecordUtilities();

    /**
     * Returning void with a CompletionCallback parameter makes this a non-blocking operation: the
     * flow continues when the callback is completed, not when this method returns. metadata falls
     * back to the message payload when it is not set.
     */
    @OutputResolver(output = UpdateVaultObjectOutputTypeResolver.class)
    @MediaType(value = MediaType.ANY, strict = false)
    @DisplayName("Update Object Records")
    public void updateObjectRecords(@Connection VeevaVaultConnection connection,
                                        @Summary("Provide object name to create on vault")
                                        @DisplayName("Object Name")
                                        @Expression(ExpressionSupport.SUPPORTED)
                                        @MetadataKeyId(UpdateVaultObjectTypeKeysResolver.class) String objectName,
                                        @Summary("Select Metadata Type either CSV or JSON.")
                                        @DisplayName("Metadata Format") MetadataContentFormat metadataFormat,
                                        @Summary("Provide Vault Object metadata in CSV OR JSON format as Input Stream to create bulk object records on vault.")
                                        @Expression(ExpressionSupport.SUPPORTED)
                                        @DisplayName("Object Metadata")
                                        @TypeResolver(UpdateVaultObjectInputTypeResolver.class)
                                        @Optional(defaultValue = "#[payload]") InputStream metadata,
                                        CompletionCallback<InputStream,Void> callback
                                        ) {
        // For the object product__v this yields "/api/<version>/vobjects/product__v", with the
        // version read from the connection. objectName is inserted as given, without URL encoding.
        String apiString = String.format("/api/%s/vobjects/%s", connection.getVersion(), objectName);
        // The format enum is passed in its string form, and the literal "UPDATE" selects the
        // action inside the utility.
        vaultObjectRecordUtilities.processVaultObjectRecords(connection, apiString, objectName, metadataFormat.toString(), metadata, "UPDATE", expressionManager,callback);
    }
}
