package host.services;

import java.io.IOException;
import java.net.http.HttpClient.Redirect;
import java.net.http.HttpRequest.BodyPublisher;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeoutException;

import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.mule.runtime.http.api.client.HttpClientFactory;
import org.mule.runtime.http.api.client.auth.HttpAuthentication;
import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.entity.multipart.MultipartHttpEntity;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.domain.message.response.HttpResponseBuilder;

/** The runner's HTTP service: clients over the JDK's {@code java.net.http} client. */
public class HttpService implements org.mule.runtime.http.api.HttpService {

  /** Headers the JDK client sets itself and refuses from callers. */
  private static final Set<String> RESTRICTED = Set.of("connection", "content-length", "expect", "host", "upgrade");

  @Override
  public HttpClientFactory getClientFactory() {
    return JdkClient::new;
  }

  static final class JdkClient implements HttpClient {

    private final HttpClientConfiguration configuration;
    private volatile java.net.http.HttpClient followingClient;
    private volatile java.net.http.HttpClient client;

    JdkClient(HttpClientConfiguration configuration) {
      this.configuration = configuration;
    }

    @Override
    public void start() {
      // Only the configuration's name is used; its TLS, proxy and timeout settings are not
      // applied, unlike Mule's HTTP client.
      client = java.net.http.HttpClient.newBuilder().followRedirects(Redirect.NEVER).build();
      followingClient = java.net.http.HttpClient.newBuilder().followRedirects(Redirect.NORMAL).build();
    }

    @Override
    public void stop() {
      client = null;
      followingClient = null;
    }

    private java.net.http.HttpRequest toJdk(HttpRequest request, int responseTimeout) {
      java.net.http.HttpRequest.Builder builder = java.net.http.HttpRequest.newBuilder(request.getUri());
      if (responseTimeout > 0) {
        builder.timeout(Duration.ofMillis(responseTimeout));
      }
      String multipartType = request.getEntity() instanceof MultipartHttpEntity
          ? "multipart/form-data; boundary=" + ((MultipartHttpEntity) request.getEntity()).getBoundary() : null;
      for (Map.Entry<String, String> header : request.getHeaders().entryList()) {
        if (header.getValue() == null || RESTRICTED.contains(header.getKey().toLowerCase())) {
          continue;
        }
        boolean contentType = header.getKey().equalsIgnoreCase("Content-Type");
        builder.header(header.getKey(), contentType && multipartType != null ? multipartType : header.getValue());
      }
      BodyPublisher body = request.getEntity() == null ? BodyPublishers.noBody()
          : BodyPublishers.ofByteArray(request.getEntity().getBytes());
      return builder.method(request.getMethod(), body).build();
    }

    private static HttpResponse fromJdk(java.net.http.HttpResponse<byte[]> response) {
      HttpResponseBuilder builder = HttpResponse.builder().statusCode(response.statusCode())
          .entity(new ByteArrayHttpEntity(response.body()));
      for (Map.Entry<String, List<String>> header : response.headers().map().entrySet()) {
        header.getValue().forEach(value -> builder.addHeader(header.getKey(), value));
      }
      return builder.build();
    }

    private java.net.http.HttpClient client(boolean followRedirects) {
      java.net.http.HttpClient chosen = followRedirects ? followingClient : client;
      if (chosen == null) {
        throw new IllegalStateException("HTTP client '" + configuration.getName() + "' is not started");
      }
      return chosen;
    }

    /**
     * The authentication argument is ignored here, whereas Mule's HTTP client applies it to the
     * request.
     */
    @Override
    public HttpResponse send(HttpRequest request, int responseTimeout, boolean followRedirects,
                             HttpAuthentication authentication)
        throws IOException, TimeoutException {
      try {
        return fromJdk(client(followRedirects).send(toJdk(request, responseTimeout), BodyHandlers.ofByteArray()));
      } catch (java.net.http.HttpTimeoutException e) {
        throw new TimeoutException(e.getMessage());
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new IOException(e);
      }
    }

    @Override
    public CompletableFuture<HttpResponse> sendAsync(HttpRequest request, int responseTimeout, boolean followRedirects,
                                                     HttpAuthentication authentication) {
      try {
        return client(followRedirects).sendAsync(toJdk(request, responseTimeout), BodyHandlers.ofByteArray())
            .thenApply(JdkClient::fromJdk);
      } catch (RuntimeException e) {
        return CompletableFuture.failedFuture(e);
      }
    }
  }
}
