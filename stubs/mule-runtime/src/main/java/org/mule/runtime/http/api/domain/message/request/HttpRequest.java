package org.mule.runtime.http.api.domain.message.request;

import java.net.URI;

import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.domain.entity.HttpEntity;

/** Stand-in for the host's HTTP request. */
public interface HttpRequest {

  String getMethod();

  /** The URI with the query parameters added. */
  URI getUri();

  MultiMap<String, String> getHeaders();

  MultiMap<String, String> getQueryParams();

  /** The body; null when there is none. */
  HttpEntity getEntity();

  static HttpRequestBuilder builder() {
    return new HttpRequestBuilder();
  }
}
