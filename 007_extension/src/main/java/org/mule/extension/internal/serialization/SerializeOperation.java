/*
 * Exposes two operations that hand their inbound content back unchanged, as a Result whose output
 * is the content's value and whose media type is the content's own. The annotated resolvers supply
 * only design-time types, so at runtime both operations are pure pass-throughs.
 */
package org.mule.extension.internal.serialization;

import org.mule.extension.GraphQLConfig;
import org.mule.extension.internal.datasense.DataFetcherMetadataResolver;
import org.mule.extension.internal.datasense.DataLoaderMetadataResolver;
import org.mule.extension.internal.datasense.InboundContentTypeResolver;
import org.mule.extension.internal.datasense.MetadataKeysResolver;
import org.mule.extension.internal.routing.DataFetchingRoutingKey;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.metadata.TypeResolver;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.runtime.operation.Result;

/**
 * Operation that serializes the result from a {@code Data Fetcher}.
 *
 */
public class SerializeOperation {

  /**
   * The output type comes from DataFetcherMetadataResolver, while the routing key chosen through
   * MetadataKeysResolver only selects metadata; the returned value does not depend on it.
   */
  @OutputResolver(output = DataFetcherMetadataResolver.class)
  public Result<Object, Void> serialize(@Config GraphQLConfig config,
                                        @MetadataKeyId(MetadataKeysResolver.class) @ParameterGroup(
                                            name = "objectRoutingKey") DataFetchingRoutingKey objectRoutingKey,
                                        @TypeResolver(InboundContentTypeResolver.class) @Content TypedValue<Object> inboundContent) {

    // Carrying the media type over keeps the value readable downstream, so a JSON payload stays
    // tagged as JSON instead of losing its type.
    return Result.builder()
        .output(inboundContent.getValue())
        .mediaType(inboundContent.getDataType().getMediaType())
        .build();
  }

  /**
   * Same pass-through as serialize, but keyed by an object type name whose input and output types
   * both come from DataLoaderMetadataResolver.
   */
  @OutputResolver(output = DataLoaderMetadataResolver.class)
  public Result<Object, Void> serializeBatch(@Config GraphQLConfig config,
                                             @MetadataKeyId(
                                                 DataLoaderMetadataResolver.class) String objectTypeName,
                                             @TypeResolver(DataLoaderMetadataResolver.class) @Content TypedValue<Object> inboundContent) {

    // No per-item handling happens here: the whole batch value is returned as one object.
    return Result.builder()
        .output(inboundContent.getValue())
        .mediaType(inboundContent.getDataType().getMediaType())
        .build();
  }
}
