/*
 * Models a successful response that returns a collection of entities in serialized form: a primary
 * body stream, optional flow metadata, and a group of serialization parameters shown together on
 * the Responses tab. isRaw returns false and getResponseParameters exposes the serialization
 * parameters, which sets it apart from the raw collection variant that exposes none.
 * getResponseContent and getBodyContent return the same stream.
 */
package org.mule.extension.api.serialization;

import java.io.InputStream;

import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

public class EntityCollectionSuccessResponse implements CollectionSuccessResponse {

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
   * ParameterGroup surfaces the fields of SerializationParameters as individual parameters in one
   * group instead of a single nested object.
   */
  @ParameterGroup(name = "Serialization parameters")
  @Placement(tab = "Responses", order = 3)
  @Summary(value = "Set of serialization-related parameters")
  private SerializationParameters serializationParameters;

  public EntityCollectionSuccessResponse() {}

  /**
   * Leaves flowResponseMetadataProperties null; use the three-argument form to get an empty map
   * instead.
   */
  public EntityCollectionSuccessResponse(TypedValue<InputStream> bodyContent,
                                         SerializationParameters serializationParameters) {
    this.bodyContent = bodyContent;
    this.serializationParameters = serializationParameters;
  }

  public EntityCollectionSuccessResponse(TypedValue<InputStream> bodyContent,
                                         MultiMap<String, Object> flowResponseMetadataProperties,
                                         SerializationParameters serializationParameters) {
    // Reuses the two-argument constructor, then replaces the null metadata with an empty MultiMap
    // or one built from the argument.
    this(bodyContent, serializationParameters);
    this.flowResponseMetadataProperties =
        flowResponseMetadataProperties == null ? new MultiMap<>() : new MultiMap<>(flowResponseMetadataProperties);
  }

  public TypedValue<InputStream> getBodyContent() {
    return bodyContent;
  }

  public SerializationParameters getSerializationParameters() {
    return serializationParameters;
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

  @Override
  public java.util.Optional<SerializationParameters> getResponseParameters() {
    return java.util.Optional.ofNullable(serializationParameters);
  }
}
