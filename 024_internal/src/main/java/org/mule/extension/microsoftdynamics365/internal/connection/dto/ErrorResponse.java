/*
 * Implements ODataResponse with only a status code and a message. The header, ETag and
 * content-type queries answer empty or null, and each init method returns the object unchanged.
 * The status and message given at construction are therefore all a caller ever reads.
 */
package org.mule.extension.microsoftdynamics365.internal.connection.dto;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.olingo.client.api.communication.request.batch.ODataBatchLineIterator;
import org.apache.olingo.client.api.communication.response.ODataBatchResponse;
import org.apache.olingo.client.api.communication.response.ODataResponse;

/**
 * A response standing for a request that failed or got no answer of its own: a status and a message, taken from a
 * response when there is one (none: 400 "Request failed").
 */
public class ErrorResponse implements ODataResponse {

  private final int statusCode;
  private final String statusMessage;

  public ErrorResponse(int statusCode, String statusMessage) {
    this.statusCode = statusCode;
    this.statusMessage = statusMessage;
  }

  public ErrorResponse(ODataBatchResponse batchResponse) {
    // The cast picks the ODataResponse constructor; without it, the call would resolve to this
    // constructor and invoke itself.
    this((ODataResponse) batchResponse);
  }

  public ErrorResponse(ODataResponse response) {
    // Reads the code and message once, at construction, so later changes to the response are not
    // seen.
    this(response != null ? response.getStatusCode() : 400, response != null ? response.getStatusMessage() : "Request failed");
  }

  @Override
  public Collection<String> getHeaderNames() {
    return Collections.emptyList();
  }

  @Override
  public Collection<String> getHeader(String name) {
    return null;
  }

  @Override
  public String getETag() {
    return null;
  }

  @Override
  public String getContentType() {
    return null;
  }

  @Override
  public int getStatusCode() {
    return statusCode;
  }

  @Override
  public String getStatusMessage() {
    return statusMessage;
  }

  @Override
  public InputStream getRawResponse() {
    // Builds a fresh stream of the message's UTF-8 bytes on each call, so repeated reads each
    // start at the beginning; a null message gives null.
    return statusMessage == null ? null : new ByteArrayInputStream(statusMessage.getBytes(StandardCharsets.UTF_8));
  }

  @Override
  public ODataResponse initFromHttpResponse(HttpResponse res) {
    return this;
  }

  @Override
  public ODataResponse initFromBatch(Map.Entry<Integer, String> responseLine, Map<String, Collection<String>> headers,
                                     ODataBatchLineIterator batchLineIterator, String boundary) {
    return this;
  }

  @Override
  public ODataResponse initFromEnclosedPart(InputStream part) {
    return this;
  }

  /**
   * Nothing to release, since no stream is held between calls.
   */
  @Override
  public void close() {}
}
