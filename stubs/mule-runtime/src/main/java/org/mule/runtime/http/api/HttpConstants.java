package org.mule.runtime.http.api;

/** Stand-in for the host's HTTP constants. */
public final class HttpConstants {

  private HttpConstants() {}

  /** HTTP request methods. */
  public enum Method {
    GET, POST, PUT, DELETE, PATCH, HEAD, OPTIONS, TRACE, CONNECT
  }
}
