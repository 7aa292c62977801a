/*
 * Models a successful collection response whose content is passed on as raw: isRaw returns true
 * and getResponseParameters is always empty, so no serialization parameters apply. Only the
 * implicit no-argument constructor exists, so both fields stay null until set from outside, such
 * as by parameter injection of the annotated fields.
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

public class RawEntityCollectionSuccessResponse implements CollectionSuccessResponse {

  @Parameter
  @Content(primary = true)
  @Placement(tab = "Responses", order = 1)
  @Summary(value = "Raw response message")
  private TypedValue<InputStream> rawContent;

  @Parameter
  @Placement(tab = "Responses", order = 2)
  @Summary(value = "Additional metadata associated with the response of the flow")
  @Optional
  private MultiMap<String, Object> flowResponseMetadataProperties;

  public TypedValue<InputStream> getRawContent() {
    return rawContent;
  }

  @Override
  public TypedValue<InputStream> getResponseContent() {
    return rawContent;
  }

  @Override
  public MultiMap<String, Object> getFlowResponseMetadataProperties() {
    return flowResponseMetadataProperties;
  }

  @Override
  public boolean isRaw() {
    return true;
  }

  @Override
  public java.util.Optional<SerializationParameters> getResponseParameters() {
    return java.util.Optional.empty();
  }
}
