package org.mule.runtime.http.api.domain.message.response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Stand-in for the host's HTTP response builder. */
public class HttpResponseBuilder {

  private int statusCode = 200;
  private String reasonPhrase = "";
  private final List<Map.Entry<String, String>> headers = new ArrayList<>();

  public HttpResponseBuilder statusCode(Integer statusCode) {
    this.statusCode = statusCode;
    return this;
  }

  public HttpResponseBuilder reasonPhrase(String reasonPhrase) {
    this.reasonPhrase = reasonPhrase;
    return this;
  }

  private org.mule.runtime.http.api.domain.entity.HttpEntity entity =
      new org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity(new byte[0]);

  public HttpResponseBuilder entity(org.mule.runtime.http.api.domain.entity.HttpEntity entity) {
    this.entity = entity;
    return this;
  }

  public HttpResponseBuilder addHeader(String name, String value) {
    headers.add(Map.entry(name, value));
    return this;
  }

  public HttpResponse build() {
    int status = statusCode;
    String reason = reasonPhrase;
    List<Map.Entry<String, String>> kept = List.copyOf(headers);
    org.mule.runtime.http.api.domain.entity.HttpEntity body = entity;
    return new HttpResponse() {

      public org.mule.runtime.http.api.domain.entity.HttpEntity getEntity() {
        return body;
      }

      public int getStatusCode() {
        return status;
      }

      public String getReasonPhrase() {
        return reason;
      }

      public String getHeaderValue(String headerName) {
        return kept.stream().filter(h -> h.getKey().equalsIgnoreCase(headerName)).map(Map.Entry::getValue)
            .findFirst().orElse(null);
      }

      public org.mule.runtime.api.util.MultiMap<String, String> getHeaders() {
        org.mule.runtime.api.util.MultiMap<String, String> all = new org.mule.runtime.api.util.MultiMap<>();
        kept.forEach(h -> all.put(h.getKey(), h.getValue()));
        return all;
      }
    };
  }
}
