package org.mule.runtime.http.api.domain.message.response;

/** Stand-in for the host's HTTP response: status and headers. */
public interface HttpResponse {

  int getStatusCode();

  String getReasonPhrase();

  /** The first value of the header, matched ignoring case; null when absent. */
  String getHeaderValue(String headerName);

  static HttpResponseBuilder builder() {
    return new HttpResponseBuilder();
  }
}
