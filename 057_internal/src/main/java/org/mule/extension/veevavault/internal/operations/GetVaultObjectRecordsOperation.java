/*
 * Exposes reading all records of one Vault object as a streamed, paged Mule operation. The method
 * only captures its arguments in a VaultObjectPagingProvider, and the runtime then calls that
 * provider for each page. The runtime supplies the VeevaVaultConnection to the provider, which is
 * why no connection parameter appears here. The object name is the metadata key, so
 * GetVaultObjectTypeKeysResolver offers the choices and GetVaultObjectOutputTypeResolver derives
 * the record shape from it. The injected ExpressionManager is not used here and is only handed on
 * to the provider.
 */
package org.mule.extension.veevavault.internal.operations;

import java.io.InputStream;
import java.util.List;

import javax.inject.Inject;

import org.mule.extension.veevavault.internal.connection.VeevaVaultConnection;
import org.mule.extension.veevavault.internal.error.ExecutionErrorTypeProvider;
import org.mule.extension.veevavault.internal.metadata.GetVaultObjectOutputTypeResolver;
import org.mule.extension.veevavault.internal.metadata.GetVaultObjectTypeKeysResolver;
import org.mule.extension.veevavault.internal.pagination.VaultObjectPagingProvider;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.core.api.el.ExpressionManager;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Example;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.streaming.PagingProvider;

/**
 * Any error raised while pages are fetched is reported under the error types that
 * ExecutionErrorTypeProvider declares for this operation.
 */
@Throws(ExecutionErrorTypeProvider.class)
public class GetVaultObjectRecordsOperation {

    /**
     * Set by runtime injection, not by a constructor, so a hand-built instance leaves it null and
     * passes null on to the provider.
     */
    @Inject
    ExpressionManager expressionManager;

    /**
     * MediaType.ANY with strict set to false lets the flow declare any output media type for the
     * pages. objectFields is NullSafe, so it reaches the provider as a list and never as null.
     * Both the WHERE clause and the field list accept expressions. As a second example of the
     * sizes, a fetchSize of 500 with a batchSize of 4 makes one batch cover 2,000 records.
     */
    @MediaType(value = MediaType.ANY, strict = false)
    @OutputResolver(output = GetVaultObjectOutputTypeResolver.class)
    @DisplayName("Get Object Records")
    public PagingProvider<VeevaVaultConnection, Result<InputStream, Void>> getObjectRecords(@Summary("Select Vault Object from the list")
                                                                                            @DisplayName("Object Name")
                                                                                            @MetadataKeyId(GetVaultObjectTypeKeysResolver.class) String vaultObject,
                                                                                            @Summary("Optional, document fields list that need to include in dynamic VQL query.")
                                                                                            @DisplayName("Object Fields")
                                                                                            @Optional @NullSafe @Expression(ExpressionSupport.SUPPORTED) List<String> objectFields,
                                                                                            @DisplayName("WHERE Clause")
                                                                                            @Optional @Expression(ExpressionSupport.SUPPORTED) @Example("study_country__v = \u00910SC000000000101\u0092") String whereClause,
                                                                                            @Summary("Provide number of limit or records per page. Default is 1000")
                                                                                            @DisplayName("Fetch Size")
                                                                                            @Optional(defaultValue = "1000") int fetchSize,
                                                                                            @Summary("Provide number of pages per batch. Default is 10")
                                                                                            @DisplayName("Batch Size")
                                                                                            @Optional(defaultValue = "10") int batchSize) throws Exception {
        // No request is made here; the runtime pulls pages from the returned provider. fetchSize
        // and batchSize pass through unchecked, so zero or negative values reach the provider as
        // given. whereClause has no default and is null when left unset; objectFields is then empty. With
        // the defaults, one batch spans 10 pages of 1000, or 10,000 records.
        return new VaultObjectPagingProvider(vaultObject, objectFields, whereClause, fetchSize, batchSize, expressionManager);
    }
}
