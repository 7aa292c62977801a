package org.mule.runtime.http.api;

/** Stand-in for the host's HTTP constants. */
public final class HttpConstants {

  private HttpConstants() {}

  /** HTTP response statuses. */
  public enum HttpStatus {
    /**
     * Only seven statuses here; the host's enum holds the full standard set.
     */
    OK(200, "OK"), CREATED(201, "Created"), NO_CONTENT(204, "No Content"), BAD_REQUEST(400, "Bad Request"),
    UNAUTHORIZED(401, "Unauthorized"), FORBIDDEN(403, "Forbidden"), NOT_FOUND(404, "Not Found");

    private final int statusCode;
    private final String reasonPhrase;

    HttpStatus(int statusCode, String reasonPhrase) {
      this.statusCode = statusCode;
      this.reasonPhrase = reasonPhrase;
    }

    public int getStatusCode() {
      return statusCode;
    }

    public String getReasonPhrase() {
      return reasonPhrase;
    }
  }

  /** HTTP request methods. */
  public enum Method {
    GET, POST, PUT, DELETE, PATCH, HEAD, OPTIONS, TRACE, CONNECT
  }
}
