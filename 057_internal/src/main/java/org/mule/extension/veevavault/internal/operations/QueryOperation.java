/*
 * Runs a caller-written VQL query as a paged Mule operation, returning a QueryPagingProvider that
 * the runtime drives page by page.
 */
package org.mule.extension.veevavault.internal.operations;

import java.io.InputStream;

import javax.inject.Inject;

import org.mule.extension.veevavault.internal.connection.VeevaVaultConnection;
import org.mule.extension.veevavault.internal.error.ExecutionErrorTypeProvider;
import org.mule.extension.veevavault.internal.metadata.QueryOutputTypeResolver;
import org.mule.extension.veevavault.internal.pagination.QueryPagingProvider;
import org.mule.extension.veevavault.internal.param.QuerySetting;
import org.mule.runtime.core.api.el.ExpressionManager;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.streaming.PagingProvider;

@Throws(ExecutionErrorTypeProvider.class)
public class QueryOperation {

    @Inject
    ExpressionManager expressionManager;

    /**
     * The whole QuerySetting group is the metadata key, so QueryOutputTypeResolver can shape the
     * output from the query settings. MediaType.ANY with strict off leaves the output media type
     * to the flow.
     */
    @MediaType(value = MediaType.ANY, strict = false)
    @DisplayName("Query")
    @OutputResolver(output = QueryOutputTypeResolver.class)
    public PagingProvider<VeevaVaultConnection, Result<InputStream, Void>> query(@ParameterGroup(name = "Query") @Placement(order = 1) @MetadataKeyId QuerySetting query
    ) throws Exception {
        // No request happens here; the settings are unpacked into the provider, which does the
        // fetching when the runtime asks for the first page.
        return new QueryPagingProvider(query.getVql(), query.getInputParameters(), query.getFetchSize(), query.getBatchSize(), expressionManager);
    }
}
