/*
 * Base for listener sources that receive OData requests from the router and answer them through a
 * flow. onStart registers a callback in the config's RoutingManager under the subclass's routing
 * key. For each routed request, that callback starts a flow with a fresh DefaultRoutingContext
 * stored as a context variable and returns the context to the router. The flow's outcome later
 * completes the context's CompletableFuture: onSuccess with the response, and onError or
 * onTerminate exceptionally. onStop removes the registration, and initialise checks the configured
 * expandable properties against the entity type's navigation properties.
 */
package org.mule.extension.internal.sources;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.mule.extension.api.constants.HttpMethod;
import org.mule.extension.api.routing.ListenerRequestAttributes;
import org.mule.extension.api.serialization.CollectionSuccessResponse;
import org.mule.extension.api.serialization.SuccessResponse;
import org.mule.extension.internal.ODataConfig;
import org.mule.extension.internal.exception.SubFlowFailureException;
import org.mule.extension.internal.routing.ConfigurationRoutingKey;
import org.mule.extension.internal.routing.DefaultRoutingContext;
import org.mule.extension.internal.routing.RoutingContext;
import org.mule.extension.internal.routing.RoutingKey;
import org.mule.extension.internal.routing.RoutingManager;
import org.mule.extension.internal.utils.OlingoUtils;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.i18n.I18nMessage;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.streaming.bytes.CursorStreamProvider;
import org.mule.runtime.core.api.el.ExpressionManager;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.execution.OnError;
import org.mule.runtime.extension.api.annotation.execution.OnTerminate;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.source.Source;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;
import org.mule.runtime.extension.api.runtime.source.SourceCallbackContext;
import org.mule.runtime.extension.api.runtime.source.SourceCompletionCallback;
import org.mule.runtime.extension.api.runtime.source.SourceResult;
import org.slf4j.Logger;

public abstract class BaseSource<T, A> extends Source<T, A> implements Initialisable {

  /**
   * Variable name under which each request's routing context travels in the source callback
   * context; getRoutingContext reads it back.
   */
  protected final String ROUTING_CONTEXT_KEY = "routingContext";
  /**
   * Variable name for the per-request flag that decides whether onError wraps a MuleException
   * cause as a subflow failure.
   */
  protected static final String PROPAGATE_MULE_ERROR = "propagateMuleError";

  @Config
  protected ODataConfig odataConfig;

  @MetadataKeyId
  @ParameterGroup(name = "routingKey")
  protected ConfigurationRoutingKey routingKey;

  @ParameterGroup(name = "Expansion parameters", showInDsl = true)
  @Summary("Set of $expansion-related parameters")
  @NullSafe
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  protected ExpansionParameters expansionParameters;

  @ParameterGroup(name = "Supported System Query Options", showInDsl = true)
  @Summary("Set of supported system query options")
  @NullSafe
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  protected SystemQueryOptionsParameters systemQueryOptionsParameters;

  @Inject
  private ExpressionManager expressionManager;

  protected ComponentLocation location;

  protected RoutingManager getRoutingManager() {
    return odataConfig.getRoutingManager();
  }

  public void onStart(SourceCallback<T, A> sourceCallback) {
    // Expansion applies only to GET. For other methods a configured expansion is logged as
    // ignored, and the registration passes null in its place, so the router's expansion lookup
    // sees null for those keys.
    final boolean isGetMethod = HttpMethod.GET.equals(routingKey.getMethod());

    if (!isGetMethod && !expansionParameters.isEmpty()) {
      this.getLogger().warn("Non-empty expansion parameters ignored for {} (uses the {} method instead of GET)",
                            this.location.getLocation(), routingKey.getMethod());
    }

    // Called multiple times (each time Source emits a new result)
    // Bidirectional channel in order to pass a CompletableFuture
    // Registered callback is called every time a request (input) is received
    Function<Result<T, A>, RoutingContext> callback = input -> {
      // A fresh context per request keeps each request's routing context and flag apart.
      SourceCallbackContext ctx = sourceCallback.createContext();

      Object attributes = input.getAttributes().orElse(null);
      Boolean propagateMuleError = false;
      if (attributes != null && attributes instanceof ListenerRequestAttributes) {
        ListenerRequestAttributes listenerRequestAttributes = (ListenerRequestAttributes) attributes;
        String correlationId = listenerRequestAttributes.getOdataRequestAttributes().getCorrelationId();

        // Boolean.TRUE.equals treats a missing flag as false.
        propagateMuleError = Boolean.TRUE.equals(listenerRequestAttributes.getOdataRequestAttributes()
            .getPropagateCustomErrorsFromSubflow());

        // A null or blank id leaves the context's correlation id unset.
        if (!StringUtils.isBlank(correlationId)) {
          ctx.setCorrelationId(correlationId);
        }
      }

      // This future is the only channel back to the router. Whichever of onSuccess, onError or
      // onTerminate completes it first decides the answer, because a CompletableFuture ignores
      // later completions.
      CompletableFuture<CollectionSuccessResponse> completableResult = new CompletableFuture<>();
      DefaultRoutingContext<CollectionSuccessResponse> routingContext = new DefaultRoutingContext<>(completableResult);
      // Both variables are set before handle, because the success, error and terminate handlers
      // read them back from this context.
      ctx.addVariable(ROUTING_CONTEXT_KEY, routingContext);
      ctx.addVariable(PROPAGATE_MULE_ERROR, propagateMuleError);
      sourceCallback.handle(input, ctx);

      /*
       * 1. Source Callback is async in nature, once handle is called it will return after publishing the flow
       * to the Mule Engine.
       * 2. Since this is a synchronous flow, we need to wait for this flow to be completed
       * which is indicated by the onTerminate event.
       * 3. To implement request-response pattern, we pass a CompletableFuture to the Runtime.
       * 4. The Router will complete the future by passing the response.
       * 5. Runtime will take care of serializing response to the client.
       */
      return routingContext;
    };

    // noinspection unchecked
    this.getRoutingManager().registerListener(this.getRoutingKey(), callback, new SourceConfiguration(
                                                                                                      isGetMethod
                                                                                                          ? expansionParameters
                                                                                                          : null,
                                                                                                      systemQueryOptionsParameters));
  }

  /**
   * The completion callback is attached to the context before the future fails, so the context
   * holds it by the time the failure is seen.
   */
  @OnError
  public void onError(org.mule.runtime.api.message.Error error, SourceCallbackContext callbackContext,
                      SourceCompletionCallback completionCallback) {
    final DefaultRoutingContext routingContext = getRoutingContext(callbackContext);
    // every RoutingContext is different, so, cast is OK
    // noinspection unchecked
    routingContext.setSourceCompletionCallback(completionCallback);

    // A missing variable counts as false.
    final boolean isODataError = (Boolean) callbackContext.getVariable(PROPAGATE_MULE_ERROR).orElse(false);
    Throwable cause = error.getCause();
    // Because && binds tighter than ||, a ModuleException cause is always wrapped. Any other
    // MuleException cause is wrapped only when the request asked to propagate custom errors.
    if (cause instanceof ModuleException || cause instanceof MuleException && isODataError) {
      cause = new SubFlowFailureException(error);
    }

    routingContext.getFlowCompletableResponse().completeExceptionally(cause);
  }

  public void onStop() {
    this.getRoutingManager().unregisterListenerContext(this.getRoutingKey());
  }

  /**
   * If onSuccess or onError already completed the future, these exceptional completions change
   * nothing. Either error fails the future with its cause.
   */
  @OnTerminate
  public void onTerminate(SourceResult sourceResult) {
    DefaultRoutingContext routingContext = getRoutingContext(sourceResult.getSourceCallbackContext());
    if (routingContext != null) {
      sourceResult.getInvocationError()
          .ifPresent(error -> routingContext.getFlowCompletableResponse().completeExceptionally(error.getCause()));

      sourceResult.getResponseError()
          .ifPresent(error -> routingContext.getFlowCompletableResponse().completeExceptionally(error.getCause()));
    }
  }

  /**
   * Throws IllegalStateException when the variable is absent; onStart's callback is the only place
   * in this class that sets it.
   */
  protected DefaultRoutingContext getRoutingContext(SourceCallbackContext callbackContext) {
    return (DefaultRoutingContext) callbackContext.getVariable(ROUTING_CONTEXT_KEY)
        .orElseThrow(() -> new IllegalStateException("Routing context not found"));
  }

  public void initialise() throws InitialisationException {
    String routingKeyPath = routingKey.getPath();
    // validate only when the path is an "EntityPath" (start with /)
    // if there no provided value (usually when using edit mode)
    // then cancel this validation at runtime
    if (routingKeyPath == null || routingKeyPath.isEmpty() || !routingKeyPath.startsWith("/")) {
      return;
    }

    // Validation is skipped when the routing key resolves to no entity type in the handler's EDM.
    EdmEntityType entityType = OlingoUtils.getReturnEntityType(routingKey, this.odataConfig.getHandler().getEdm()).orElse(null);
    if (entityType == null) {
      return;
    }

    List<String> navigationPropertyNames = entityType.getNavigationPropertyNames();
    // Collects each configured expandable name that is not among the entity type's navigation
    // properties; any such name makes initialisation fail.
    List<String> unknownNavigationPropertyNames = expansionParameters.getExpandableProperties()
        .stream()
        .filter(prop -> !navigationPropertyNames.contains(prop))
        .collect(Collectors.toList());

    if (!unknownNavigationPropertyNames.isEmpty()) {
      throw new InitialisationException(getI18nMessage(entityType, unknownNavigationPropertyNames), this);
    }
  }

  /**
   * Example: unknown [Orders] gives 'Expandable property "Orders" does not match any navigation
   * property name of entity type Customer'. Unknown [Orders, Items] gives 'Expandable properties
   * [Orders, Items] do not match ...'. The caller passes only non-empty lists, so get(0) always
   * finds an element.
   */
  private static I18nMessage getI18nMessage(EdmEntityType entityType, List<String> unknownNavigationPropertyNames) {
    StringBuilder messageBuilder = new StringBuilder();

    messageBuilder.append("Expandable ");
    messageBuilder = unknownNavigationPropertyNames.size() > 1
        ? messageBuilder.append("properties [" + String.join(", ", unknownNavigationPropertyNames) + "] do ")
        : messageBuilder.append("property \"" + unknownNavigationPropertyNames.get(0) + "\" does ");

    messageBuilder.append("not match any navigation property name of entity type " + entityType.getName());
    return I18nMessageFactory.createStaticMessage(messageBuilder.toString());
  }

  /**
   * The key must be equal between onStart and onStop so that unregistration finds the entry.
   */
  protected abstract RoutingKey<T, A, SourceConfiguration> getRoutingKey();

  protected abstract Logger getLogger();

  /**
   * Respond to flow on success.
   *
   * This method will always be called in a single result flow.
   *
   * @param successResponse Response of the source instance
   * @param callbackContext Source callback context
   * @param completionCallback Source completion callback
   */
  @SuppressWarnings("unchecked")
  protected void onSuccess(SuccessResponse successResponse, SourceCallbackContext callbackContext,
                           SourceCompletionCallback completionCallback) {
    // Completing the future hands the flow's response to the routing context that onStart returned
    // to the router.
    final DefaultRoutingContext<SuccessResponse> routingContext = getRoutingContext(callbackContext);
    // every RoutingContext is different, so, cast is OK
    routingContext.setSourceCompletionCallback(completionCallback);

    routingContext.getFlowCompletableResponse().complete(successResponse);
  }

  /**
   * Convert the payload to a given output type
   *
   * @param payload Payload to be converted
   * @param outputClazz Expected output class
   * @param mediaType Expected {@link MediaType}
   * @return Result class with the expected output type or InputStream
   */
  protected TypedValue<T> convert(TypedValue<?> payload, Class<T> outputClazz, MediaType mediaType) {
    DataType dataType = DataType.builder().type(outputClazz).mediaType(mediaType).build();
    BindingContext context = BindingContext.builder().addBinding("payload", payload).build();

    // Evaluating #[payload] against a target DataType makes the expression manager transform the
    // payload to that class and media type.
    TypedValue<T> result = expressionManager.evaluate("#[payload]", dataType, context);

    // Only InputStream targets need the cursor handling below; other targets return the evaluated
    // value as is.
    if (!InputStream.class.equals(outputClazz)) {
      return result;
    }

    // A repeatable stream comes back as a cursor provider. Opening a cursor gives the InputStream
    // the caller asked for, with the evaluated data type kept.
    if (!(result.getValue() instanceof CursorStreamProvider)) {
      return result;
    }

    return new TypedValue(outputClazz.cast(((CursorStreamProvider) result.getValue()).openCursor()),
                          result.getDataType());
  }

}
