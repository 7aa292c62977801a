package org.mule.extension.internal.serialization;

import java.io.InputStream;

import org.mule.extension.internal.ODataConfig;
import org.mule.extension.internal.datasense.InputEntityCollectionResolver;
import org.mule.extension.internal.routing.ConfigurationRoutingKey;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.TypeResolver;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.runtime.operation.Result;

/**
 * Collection counterpart of SerializeEntityResponseOperation.
 */
public class SerializeEntityCollectionResponseOperation {

  /**
   * Basic operation to serialize content working like an identity function
   */
  @MediaType(value = "*/*", strict = false)
  public Result<InputStream, Void> serializeEntityCollection(
                                                             @Config ODataConfig config,
                                                             @MetadataKeyId @ParameterGroup(name = "routingKey") ConfigurationRoutingKey routingKey,
                                                             @TypeResolver(InputEntityCollectionResolver.class) @Content TypedValue<InputStream> inboundContent) {
    // Returns the content unchanged. The config and routing key only drive metadata resolution.
    // Like the entity variant, the inbound media type is kept on the result.
    return Result.<InputStream, Void>builder()
        .output(inboundContent.getValue())
        .mediaType(inboundContent.getDataType().getMediaType())
        .build();
  }
}
