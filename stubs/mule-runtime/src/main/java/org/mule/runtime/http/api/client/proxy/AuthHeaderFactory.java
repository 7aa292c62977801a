package org.mule.runtime.http.api.client.proxy;

import java.util.concurrent.CompletableFuture;

import org.mule.runtime.http.api.domain.message.response.HttpResponse;

/** Stand-in for the host's source of proxy authorization headers, asked before a request and after each challenge. */
public interface AuthHeaderFactory {

  /** The header value to send, given the proxy's last response (null before the first request); null sends none. */
  CompletableFuture<String> generateHeader(HttpResponse response);

  /** Whether the handshake is complete, so no more challenges are expected. */
  default boolean hasFinished() {
    return true;
  }

  default void cleanup() {}
}
