/*
 * Implements the AWS SDK asynchronous HTTP client contract on top of a Mule HttpClient. Each
 * execute call builds a Mule HttpRequest from the SDK request and sends it asynchronously, with
 * redirects followed and the configured response timeout. A request body with a positive length is
 * streamed through a StreamingContentSubscriber pipe. The Mule response is then passed to the SDK
 * response handler, and the returned future is completed.
 */
package org.mule.extension.s3.internal.connection.adapter;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpRequestOptions;
import org.mule.runtime.http.api.domain.entity.EmptyHttpEntity;
import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.mule.runtime.http.api.domain.entity.InputStreamHttpEntity;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;

import software.amazon.awssdk.core.internal.async.ByteArrayAsyncRequestBody;
import software.amazon.awssdk.http.AbortableInputStream;
import software.amazon.awssdk.http.SdkHttpFullResponse;
import software.amazon.awssdk.http.async.AsyncExecuteRequest;
import software.amazon.awssdk.http.async.SdkAsyncHttpClient;
import software.amazon.awssdk.http.async.SdkHttpContentPublisher;

/**
 * Adapts communications and streaming of request and response to Amazon AWS services.
 */
public class AsyncAdapter implements SdkAsyncHttpClient {

  private final HttpClient httpClient;
  private final int responseTimeout;
  private final Scheduler scheduler;

  public AsyncAdapter(HttpClient httpClient, int apiCallTimeout, Scheduler scheduler) {
    this.httpClient = httpClient;
    // The apiCallTimeout value is used as the response timeout for every request sent by this
    // adapter.
    this.responseTimeout = apiCallTimeout;
    this.scheduler = scheduler;
  }

  @Override
  public CompletableFuture<Void> execute(AsyncExecuteRequest asyncExecuteRequest) {

    // This future is separate from the send future, so it completes only after the handler has
    // received both headers and body, or with the failure.
    CompletableFuture<Void> promise = new CompletableFuture<>();

    SdkHttpContentPublisher publisher = asyncExecuteRequest.requestContentPublisher();
    // An absent content length counts as 0, so the publisher is never subscribed and an empty body
    // is sent; only a known positive length is streamed.
    long contentLength = publisher.contentLength().orElse(0L);
    HttpEntity entity;
    if (contentLength > 0L) {
      // The subscriber requests the publisher's elements on the scheduler, and the Mule client
      // reads them from the pipe, declaring the length up front.
      StreamingContentSubscriber subscriber = new StreamingContentSubscriber(scheduler);
      publisher.subscribe(subscriber);
      entity = new InputStreamHttpEntity(subscriber.getInputStream(), contentLength);
    } else {
      entity = new EmptyHttpEntity();
    }
    // SDK headers are copied one entry per value, and the request also asks for the connection to
    // be closed after the exchange.
    HttpRequest request = HttpRequest.builder()
        .uri(asyncExecuteRequest.request().getUri())
        .headers(mapToMultimap(asyncExecuteRequest.request().headers()))
        .addHeader("Connection", "close")
        .entity(entity)
        .method(asyncExecuteRequest.request().method().name())
        .build();

    httpClient.sendAsync(request, HttpRequestOptions.builder().followsRedirect(true).responseTimeout(responseTimeout).build())
        .thenAccept(httpResponse -> {
          SdkHttpFullResponse sdkResponse = SdkHttpFullResponse.builder()
              .content(AbortableInputStream.create(httpResponse.getEntity().getContent()))
              .headers(multimapToMap(httpResponse.getHeaders()))
              .statusCode(httpResponse.getStatusCode())
              .statusText(httpResponse.getReasonPhrase())
              .build();
          try {
            // Headers go to the handler before the body; the body is read whole into memory via
            // getBytes and replayed as a byte array with the response Content-Type.
            asyncExecuteRequest.responseHandler().onHeaders(sdkResponse);
            asyncExecuteRequest.responseHandler()
                .onStream(new ByteArrayAsyncRequestBody(httpResponse.getEntity().getBytes(),
                                                        httpResponse.getHeaderValue("Content-Type")));
            promise.complete(null);
          } catch (IOException e) {
            promise.completeExceptionally(e);
          }
        })
        .exceptionally(t -> {
          promise.completeExceptionally(t);
          return null;
        });
    return promise;
  }

  /**
   * Nothing is released here; the HttpClient and scheduler are left untouched.
   */
  @Override
  public void close() {

  }

  private Map<String, List<String>> multimapToMap(MultiMap<String, String> input) {
    return input.toListValuesMap().entrySet()
        .stream()
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  /**
   * Flattens header lists into repeated entries, e.g. {x=[a, b]} puts x twice; a key with an empty
   * list adds nothing.
   */
  private MultiMap<String, String> mapToMultimap(Map<String, List<String>> input) {
    MultiMap<String, String> multiMap = new MultiMap<>();
    input.forEach((key, values) -> values.forEach(value -> multiMap.put(key, value)));
    return multiMap;
  }

}
