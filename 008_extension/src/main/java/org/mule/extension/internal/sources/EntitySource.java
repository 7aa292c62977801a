/*
 * Provides the listener source for entity requests. It builds an ENTITY routing key from the
 * inherited routing key's method and path, and passes its own logger to the base class. It also
 * intercepts successful responses. Entity responses have their content converted to a JSON-typed
 * InputStream before the base class's success handling runs; any other response reaches the base
 * class unchanged.
 */
package org.mule.extension.internal.sources;

import java.io.InputStream;

import org.mule.extension.api.routing.ListenerRequestAttributes;
import org.mule.extension.api.serialization.EntitySuccessResponse;
import org.mule.extension.api.serialization.SuccessResponse;
import org.mule.extension.internal.datasense.EntityKeyResolver;
import org.mule.extension.internal.datasense.OutputEntityResolver;
import org.mule.extension.internal.routing.RoutingKey;
import org.mule.extension.internal.routing.SourceKind;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.execution.OnSuccess;
import org.mule.runtime.extension.api.annotation.metadata.MetadataScope;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.source.EmitsResponse;
import org.mule.runtime.extension.api.runtime.source.SourceCallbackContext;
import org.mule.runtime.extension.api.runtime.source.SourceCompletionCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens to entity requests.
 */
@MetadataScope(keysResolver = EntityKeyResolver.class, outputResolver = OutputEntityResolver.class)
@MediaType(value = "*/*", strict = false)
@Alias("RequestEntityListener")
@DisplayName("On Entity Request")
@EmitsResponse
public class EntitySource extends BaseSource<InputStream, ListenerRequestAttributes> {

  /**
   * Static, so every instance shares one logger, which reaches the base class through getLogger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(EntitySource.class);

  @Override
  protected RoutingKey<InputStream, ListenerRequestAttributes, SourceConfiguration> getRoutingKey() {
    // Builds a fresh key on each call from the inherited routingKey's method and path, tagged with
    // SourceKind.ENTITY in place of any kind the inherited key holds.
    return new RoutingKey<>(routingKey.getMethod(), routingKey.getPath(), SourceKind.ENTITY);
  }

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

  /**
   * When no response is configured, NullSafe makes the runtime supply an EntitySuccessResponse, so
   * the default case takes the conversion path below rather than the early return.
   */
  @Override
  @OnSuccess
  public void onSuccess(
                        @Placement(tab = "Responses") @NullSafe(defaultImplementingType = EntitySuccessResponse.class) @Optional SuccessResponse successResponse,
                        SourceCallbackContext callbackContext, SourceCompletionCallback completionCallback) {

    // responses other than entity responses are handled as usual
    if (!(successResponse instanceof EntitySuccessResponse)) {
      super.onSuccess(successResponse, callbackContext, completionCallback);
      return;
    }

    // The content goes through the inherited convert helper as an InputStream with JSON media
    // type, and the flow's response metadata properties are carried over as they are. Only the
    // body's representation changes before the base class handles it.
    EntitySuccessResponse transformedSuccessResponse =
        new EntitySuccessResponse(
                                  convert(successResponse.getResponseContent(),
                                          InputStream.class,
                                          org.mule.runtime.api.metadata.MediaType.JSON),
                                  successResponse.getFlowResponseMetadataProperties());

    super.onSuccess(transformedSuccessResponse,
                    callbackContext,
                    completionCallback);
  }
}
