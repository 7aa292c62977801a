package org.mule.runtime.http.api.domain.message.request;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.HttpConstants;
import org.mule.runtime.http.api.domain.entity.HttpEntity;

/** Stand-in for the host's HTTP request builder; the headers and query parameters given are copied. */
public class HttpRequestBuilder {

  private String method = "GET";
  private String uri;
  private final MultiMap<String, String> headers = new MultiMap<>();
  private final MultiMap<String, String> queryParams = new MultiMap<>();
  private HttpEntity entity;

  public HttpRequestBuilder method(HttpConstants.Method method) {
    this.method = method.name();
    return this;
  }

  public HttpRequestBuilder method(String method) {
    this.method = method;
    return this;
  }

  public HttpRequestBuilder uri(String uri) {
    this.uri = uri;
    return this;
  }

  public HttpRequestBuilder headers(MultiMap<String, String> headers) {
    this.headers.clear();
    headers.entryList().forEach(e -> this.headers.put(e.getKey(), e.getValue()));
    return this;
  }

  public HttpRequestBuilder addHeader(String name, String value) {
    headers.put(name, value);
    return this;
  }

  public HttpRequestBuilder queryParams(MultiMap<String, String> queryParams) {
    this.queryParams.clear();
    queryParams.entryList().forEach(e -> this.queryParams.put(e.getKey(), e.getValue()));
    return this;
  }

  public HttpRequestBuilder entity(HttpEntity entity) {
    this.entity = entity;
    return this;
  }

  public HttpRequest build() {
    StringBuilder full = new StringBuilder(uri);
    for (Map.Entry<String, String> param : queryParams.entryList()) {
      full.append(full.indexOf("?") < 0 ? '?' : '&').append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8))
          .append('=').append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
    }
    URI target = URI.create(full.toString());
    String verb = method;
    MultiMap<String, String> headerCopy = new MultiMap<>();
    headers.entryList().forEach(e -> headerCopy.put(e.getKey(), e.getValue()));
    MultiMap<String, String> queryCopy = new MultiMap<>();
    queryParams.entryList().forEach(e -> queryCopy.put(e.getKey(), e.getValue()));
    HttpEntity body = entity;
    return new HttpRequest() {

      public String getMethod() {
        return verb;
      }

      public URI getUri() {
        return target;
      }

      public MultiMap<String, String> getHeaders() {
        return headerCopy;
      }

      public MultiMap<String, String> getQueryParams() {
        return queryCopy;
      }

      public HttpEntity getEntity() {
        return body;
      }
    };
  }
}
