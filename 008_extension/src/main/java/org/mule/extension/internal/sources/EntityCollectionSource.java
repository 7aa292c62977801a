/*
 * Listener source for OData requests on entity collections, keyed with
 * SourceKind.ENTITY_COLLECTION. Routing, flow dispatch and error handling come from BaseSource.
 * This class supplies the key, its logger and a success handler that normalizes entity collection
 * responses to a JSON InputStream before completing the routing context.
 */
package org.mule.extension.internal.sources;

import java.io.InputStream;

import org.mule.extension.api.routing.ListenerRequestAttributes;
import org.mule.extension.api.serialization.CollectionSuccessResponse;
import org.mule.extension.api.serialization.EntityCollectionSuccessResponse;
import org.mule.extension.internal.datasense.EntityCollectionKeyResolver;
import org.mule.extension.internal.datasense.OutputEntityCollectionResolver;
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

@MetadataScope(
    keysResolver = EntityCollectionKeyResolver.class,
    outputResolver = OutputEntityCollectionResolver.class)
@MediaType(value = "*/*", strict = false)
@Alias("RequestEntityCollectionListener")
@DisplayName("On Entity Collection Request")
@EmitsResponse
public class EntityCollectionSource extends BaseSource<InputStream, ListenerRequestAttributes> {

  private static final Logger LOGGER = LoggerFactory.getLogger(EntityCollectionSource.class);

  @Override
  protected RoutingKey<InputStream, ListenerRequestAttributes, SourceConfiguration> getRoutingKey() {
    // A new key is built on each call; RoutingKey's value equality lets onStop's key remove the
    // entry onStart registered.
    return new RoutingKey<>(routingKey.getMethod(), routingKey.getPath(), SourceKind.ENTITY_COLLECTION);
  }

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

  @OnSuccess
  public void onSuccess(@Placement(
      tab = "Responses") @NullSafe(
          defaultImplementingType = EntityCollectionSuccessResponse.class) @Optional CollectionSuccessResponse collectionSuccessResponse,
                        SourceCallbackContext callbackContext,
                        SourceCompletionCallback completionCallback) {

    // Other CollectionSuccessResponse implementations complete the routing context as given,
    // without conversion.
    if (!(collectionSuccessResponse instanceof EntityCollectionSuccessResponse)) {
      super.onSuccess(collectionSuccessResponse, callbackContext, completionCallback);
      return;
    }

    EntityCollectionSuccessResponse flowResult = (EntityCollectionSuccessResponse) collectionSuccessResponse;
    // Only the content is converted, to an InputStream with JSON media type, opening a cursor when
    // the content is a repeatable stream. Metadata properties and serialization parameters are
    // copied unchanged from the flow's response.
    EntityCollectionSuccessResponse transformedSuccessResponse = new EntityCollectionSuccessResponse(
                                                                                                     convert(collectionSuccessResponse
                                                                                                         .getResponseContent(),
                                                                                                             InputStream.class,
                                                                                                             org.mule.runtime.api.metadata.MediaType.JSON),
                                                                                                     flowResult
                                                                                                         .getFlowResponseMetadataProperties(),
                                                                                                     flowResult
                                                                                                         .getSerializationParameters());
    super.onSuccess(transformedSuccessResponse, callbackContext, completionCallback);
  }
}
