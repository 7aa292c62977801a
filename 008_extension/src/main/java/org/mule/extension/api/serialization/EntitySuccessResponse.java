/*
 * Models a successful response with one body stream and optional flow-response metadata, flagged
 * as not raw, which distinguishes it from RawEntitySuccessResponse. getBodyContent and
 * getResponseContent return the same stream. Unlike the collection variant, it has no
 * serialization parameters.
 */
package org.mule.extension.api.serialization;

import java.io.InputStream;

import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

public class EntitySuccessResponse implements SuccessResponse {

  @Parameter
  @Content(primary = true)
  @Placement(tab = "Responses", order = 1)
  @Summary(value = "Body of the response message")
  private TypedValue<InputStream> bodyContent;

  @Parameter
  @Placement(tab = "Responses", order = 2)
  @Summary(value = "Additional metadata associated with the response of the flow")
  @Optional
  private MultiMap<String, Object> flowResponseMetadataProperties;

  /**
   * Leaves both fields null; only the two-argument constructor guarantees non-null metadata.
   */
  public EntitySuccessResponse() {}

  public EntitySuccessResponse(TypedValue<InputStream> bodyContent,
                               MultiMap<String, Object> flowResponseMetadataProperties) {
    this.bodyContent = bodyContent;
    // A null argument becomes an empty MultiMap, otherwise a new MultiMap is built from it, so
    // getFlowResponseMetadataProperties returns non-null after this constructor.
    this.flowResponseMetadataProperties =
        flowResponseMetadataProperties == null ? new MultiMap<>() : new MultiMap<>(flowResponseMetadataProperties);
  }

  public TypedValue<InputStream> getBodyContent() {
    return bodyContent;
  }

  @Override
  public TypedValue<InputStream> getResponseContent() {
    return bodyContent;
  }

  @Override
  public MultiMap<String, Object> getFlowResponseMetadataProperties() {
    return flowResponseMetadataProperties;
  }

  @Override
  public boolean isRaw() {
    return false;
  }
}
