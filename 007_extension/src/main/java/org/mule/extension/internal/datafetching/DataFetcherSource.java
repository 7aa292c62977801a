/*
 * Mule source that acts as a GraphQL data fetcher: a flow started through it gets an InputStream
 * payload with DataFetcherAttributes and answers with a typed value. The routing key chooses which
 * field it serves, and the listed resolvers supply its metadata keys, output and attributes. When
 * the flow succeeds, onSuccess converts the response body into a plain Java object and passes it
 * on, together with the callbacks, to success.
 */
package org.mule.extension.internal.datafetching;

import java.io.InputStream;

import org.mule.extension.api.datafetching.DataFetcherAttributes;
import org.mule.extension.internal.apikit.ApikitSource;
import org.mule.extension.internal.datasense.DataFetcherMetadataResolver;
import org.mule.extension.internal.datasense.MetadataKeysResolver;
import org.mule.extension.internal.routing.DataFetchingRoutingKey;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.execution.OnSuccess;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.MetadataScope;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.source.EmitsResponse;
import org.mule.runtime.extension.api.runtime.source.SourceCallbackContext;
import org.mule.runtime.extension.api.runtime.source.SourceCompletionCallback;

/**
 * Acts as a data fetcher for graphql queries
 */
@MetadataScope(keysResolver = MetadataKeysResolver.class,
        outputResolver = DataFetcherMetadataResolver.class,
        attributesResolver = DataFetcherMetadataResolver.class)
@Alias("DataFetcher")
@EmitsResponse
@MediaType(value = "application/json", strict = false)
public class DataFetcherSource extends ApikitSource<InputStream, DataFetcherAttributes, TypedValue<Object>> {

    /**
     * Serves both as the metadata key and as the routing key that getKey hands to ApikitSource.
     */
    @MetadataKeyId
    @ParameterGroup(name= "objectRoutingKey")
    private DataFetchingRoutingKey objectRoutingKey;

    @Override
    protected DataFetchingRoutingKey getKey() {
        return objectRoutingKey;
    }

    /**
     * Built once and shared: it asks for a plain Java Object under the application/java media
     * type, not a serialized form.
     */
    private static final DataType JAVA_OBJECT = DataType.builder().type(Object.class).mediaType(org.mule.runtime.api.metadata.MediaType.APPLICATION_JAVA).build();

    /**
     * Handles the result of a data fetching flow, converting it to a java object
     */
    @OnSuccess
    public void onSuccess(@Placement(tab = "Responses", order = 1) @Content TypedValue<Object> bodyContent,
                          SourceCallbackContext callbackContext,
                          SourceCompletionCallback completionCallback) {
        // The conversion happens here, before success, so the value passed on is a Java object
        // rather than the flow's raw content.
        success(convert(bodyContent, JAVA_OBJECT), callbackContext, completionCallback);
    }
}
