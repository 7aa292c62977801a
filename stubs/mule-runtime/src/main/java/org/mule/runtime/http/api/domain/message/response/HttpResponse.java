package org.mule.runtime.http.api.domain.message.response;

/** Stand-in for the host's HTTP response: status and headers. */
public interface HttpResponse {

  int getStatusCode();

  String getReasonPhrase();

  /** The first value of the header, matched ignoring case; null when absent. */
  String getHeaderValue(String headerName);

  default String getHeaderValueIgnoreCase(String headerName) {
    return getHeaderValue(headerName);
  }

  /** The body; an empty one when none was set. */
  default org.mule.runtime.http.api.domain.entity.HttpEntity getEntity() {
    return new org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity(new byte[0]);
  }

  /** All headers, by name; empty where the response keeps none. */
  default org.mule.runtime.api.util.MultiMap<String, String> getHeaders() {
    return new org.mule.runtime.api.util.MultiMap<>();
  }

  static HttpResponseBuilder builder() {
    return new HttpResponseBuilder();
  }
}
