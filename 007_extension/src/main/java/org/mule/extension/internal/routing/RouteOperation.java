/*
 * Parses a GraphQL request from a POST JSON body or from GET query parameters, then runs it
 * asynchronously through the configured GraphQL engine with the config's data loader registry and
 * the caller's context. The Mule callback completes with the specification-shaped JSON result. A
 * parse failure completes it with an IllegalArgumentException and stops; execution errors and
 * serialization failures also go to callback.error.
 */
package org.mule.extension.internal.routing;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import graphql.ExecutionInput;
import org.mule.extension.GraphQLConfig;
import org.mule.extension.internal.model.GraphQLPostRequest;
import org.mule.extension.internal.tracing.DistributedTraceSupport;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.parameter.CorrelationInfo;
import org.mule.runtime.extension.api.runtime.process.CompletionCallback;
import org.mule.sdk.compatibility.api.utils.ForwardCompatibilityHelper;

/**
 * Routes a GraphQL request that an HTTP listener received to the Data Fetcher and Data Loader flows, and answers with
 * the result as GraphQL JSON ({@code data} and {@code errors}).
 */
public class RouteOperation {

  /**
   * One shared ObjectMapper both parses requests and writes results; Jackson mappers are
   * thread-safe once configured, and this one is never reconfigured.
   */
  private static final ObjectMapper JSON = new ObjectMapper();

  /**
   * Optional, so routing still works when the runtime supplies no helper; it is only passed on to
   * tracing.
   */
  @Inject
  private Optional<ForwardCompatibilityHelper> forwardCompatibilityHelper;

  /**
   * @param payload     the POST body: JSON with {@code query}, {@code operationName} and {@code variables}
   * @param method      the HTTP method; a GET takes the same three from the query parameters
   * @param queryParams the HTTP query parameters
   * @param context     values handed to every flow in its attributes' context
   */
  @org.mule.runtime.extension.api.annotation.param.MediaType(value = "application/json", strict = false)
  public void route(@Config GraphQLConfig config,
                    @org.mule.runtime.extension.api.annotation.param.Optional @Content InputStream payload,
                    @org.mule.runtime.extension.api.annotation.param.Optional(defaultValue = "POST") String method,
                    @org.mule.runtime.extension.api.annotation.param.Optional @NullSafe Map<String, String> queryParams,
                    @org.mule.runtime.extension.api.annotation.param.Optional @NullSafe Map<String, Object> context,
                    CorrelationInfo correlationInfo,
                    CompletionCallback<InputStream, Void> callback) {
    GraphQLPostRequest request;
    try {
      // Any method other than GET, compared case-insensitively, is read as a JSON body; for
      // example get takes the query parameters.
      request = "GET".equalsIgnoreCase(method) ? fromQueryParams(queryParams) : JSON.readValue(payload, GraphQLPostRequest.class);
    } catch (IOException e) {
      callback.error(new IllegalArgumentException("The request is no GraphQL JSON request: " + e.getMessage(), e));
      // Returns early so no execution starts and the callback is not completed a second time.
      return;
    }
    DistributedTraceSupport.enrichRouterSpan(forwardCompatibilityHelper, correlationInfo, request);
    Map<String, Object> graphQLContext = new HashMap<>();
    // The caller's context goes into the GraphQL context under this key so fetchers can reach it.
    graphQLContext.put("ApikitGraphqlContext", context);
    // Missing variables are replaced with an empty map before execution.
    ExecutionInput input = ExecutionInput.newExecutionInput()
        .query(request.getQuery())
        .operationName(request.getOperationName())
        .variables(request.getVariables() == null ? new HashMap<>() : request.getVariables())
        .dataLoaderRegistry(config.getNewDataloaderRegistry(context))
        .graphQLContext(graphQLContext)
        .build();
    config.getGraphQL().executeAsync(input).whenComplete((result, error) -> {
      if (error != null) {
        callback.error(error);
        return;
      }
      try {
        // toSpecification gives the map of data, errors and extensions that the GraphQL response
        // format defines, which Jackson writes as JSON bytes.
        callback.success(Result.<InputStream, Void>builder()
            .output(new ByteArrayInputStream(JSON.writeValueAsBytes(result.toSpecification())))
            .mediaType(MediaType.APPLICATION_JSON).build());
      } catch (IOException e) {
        callback.error(e);
      }
    });
  }

  private static GraphQLPostRequest fromQueryParams(Map<String, String> queryParams) throws IOException {
    String variables = queryParams.get("variables");
    // A missing or empty variables parameter gives null, which route replaces with an empty map;
    // otherwise it must be a JSON object, or the IOException becomes the bad-request error.
    return new GraphQLPostRequest(queryParams.get("query"), queryParams.get("operationName"),
                                  variables == null || variables.isEmpty() ? null
                                      : JSON.readValue(variables, new TypeReference<Map<String, Object>>() {}));
  }
}
