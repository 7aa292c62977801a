/*
 * A flow source, registered under the alias DataLoader, that is routed by a configured object type
 * name and sends a response back to its caller. getKey wraps objectTypeName in a routing key. When
 * the flow succeeds, onSuccess converts the response content to a plain Java object. A List or Map
 * is passed on as the result, and any other value is reported as a failure through the same
 * callback context and completion callback.
 */
package org.mule.extension.internal.dataloading;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mule.extension.api.dataloading.DataLoaderAttributes;
import org.mule.extension.internal.apikit.ApikitSource;
import org.mule.extension.internal.datasense.DataLoaderMetadataResolver;
import org.mule.extension.internal.routing.DataLoadingRoutingKey;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.execution.OnSuccess;
import org.mule.runtime.extension.api.annotation.metadata.MetadataScope;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.annotation.source.EmitsResponse;
import org.mule.runtime.extension.api.annotation.values.OfValues;
import org.mule.runtime.extension.api.runtime.source.SourceCallbackContext;
import org.mule.runtime.extension.api.runtime.source.SourceCompletionCallback;

@MetadataScope(
        outputResolver = DataLoaderMetadataResolver.class
)
@Alias("DataLoader")
@EmitsResponse
public class DataLoaderSource extends ApikitSource<Set<Object>, DataLoaderAttributes, TypedValue<Object>> {

  /**
   * The allowed values are the object type names offered by DataLoaderMetadataResolver.
   * Expressions are not supported, so the name is fixed when the source is configured.
   */
  @Parameter
  @Summary("Object Type Name")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @OfValues(DataLoaderMetadataResolver.class)
  private String objectTypeName;

  @Override
  protected DataLoadingRoutingKey getKey() {
    // A new key is built on every call, so it always reflects the current objectTypeName.
    return new DataLoadingRoutingKey(objectTypeName);
  }

  /**
   * The target type for converting responses: any Object, with the application/java media type.
   */
  private final static DataType JAVA_OBJECT = DataType.builder().type(Object.class).mediaType(MediaType.APPLICATION_JAVA).build();

  @OnSuccess
  public void onSuccess(@Content @Placement(tab = "Responses", order = 1) TypedValue<Object> bodyContent,
                        SourceCallbackContext callbackContext,
                        SourceCompletionCallback completionCallback) {
    // Converting first means the instanceof check below tests the Java value produced by the
    // conversion, not the content as it was given.
    TypedValue<Object> result = convert(bodyContent, JAVA_OBJECT);
    Object value = result.getValue();
    // A null value also fails here, because instanceof is false for null.
    if (!(value instanceof List || value instanceof Map)) {
      failure(new IllegalArgumentException("Dataloader results should be either Lists or Maps"), callbackContext, completionCallback);
    } else {
      this.success(result, callbackContext, completionCallback);
    }
  }
}
