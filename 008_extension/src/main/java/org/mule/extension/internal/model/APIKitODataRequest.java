package org.mule.extension.internal.model;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.olingo.server.api.ODataRequest;
import org.mule.extension.internal.exception.error.ODataError;
import org.mule.runtime.api.streaming.Cursor;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * Custom APIKit implementation of a {@link ODataRequest} to allow reading the body stream multiple times.
 * <p>
 * Note: When the body is streamed and the position is mutated, the position of the stream is reset to its position the object was
 * created.
 */
public class APIKitODataRequest extends ODataRequest {

  /**
   * Captured in setBody; getBody seeks back to this position so every read starts where the body
   * began.
   */
  private long cursorStreamPosition = 0L;
  private byte[] bodyCopy;
  private String correlationId;

  private boolean propagateCustomErrorsFromSubflow;

  /**
   * {@inheritDoc}
   * <p>
   * Note: If the given {@link InputStream} is a {@link Cursor}, then it will just store it's position, otherwise, it will load the
   * whole stream into a buffer and only allow to read the body from there.
   */
  @Override
  public void setBody(InputStream in) {
    // A Cursor is kept as is, so the body is not copied into memory.
    if (in instanceof Cursor) {
      cursorStreamPosition = ((Cursor) in).getPosition();
      super.setBody(in);
    } else {
      try {
        // Any other stream is fully read into memory and is not handed to the parent. A null body
        // becomes an empty array, so reads then yield an empty stream.
        bodyCopy = in == null ? new byte[0] : IOUtils.toByteArray(in);
      } catch (IOException e) {
        throw new ModuleException("Unable to read request body", ODataError.INTERNAL_SERVER_ERROR, e);
      }
    }
  }

  /**
   * {@inheritDoc}
   * <p>
   * Note: If the body was set as a {@link Cursor}, then it is rewound to the original position and returned. If the body was set
   * some other type of {@link InputStream}, a new input stream is created from the copied body that was buffered in memory.
   */
  @Override
  public InputStream getBody() {
    final InputStream body = super.getBody();
    if (body instanceof Cursor) {
      try {
        Cursor stream = (Cursor) body;
        stream.seek(cursorStreamPosition);
        return body;
      } catch (IOException e) {
        throw new ModuleException("Unable to read request body", ODataError.INTERNAL_SERVER_ERROR, e);
      }
    } else {
      // A new stream over the buffered bytes, so repeated reads always start at the beginning.
      return new ByteArrayInputStream(bodyCopy);
    }
  }

  @Override
  public String getHeader(String name) {
    final String headerValue = super.getHeader(name);
    // Empty header values count as missing.
    if (headerValue != null && !headerValue.isEmpty()) {
      return headerValue;
    }

    // A missing If-Match takes the If-None-Match value, or "*" when that is missing as well, so
    // If-Match is never null or empty here.
    if ("If-Match".equals(name)) {
      final String ifNoneMatchHeaderValue = super.getHeader("If-None-Match");
      return (ifNoneMatchHeaderValue != null && !ifNoneMatchHeaderValue.isEmpty()) ? ifNoneMatchHeaderValue : "*";
    }

    // Any other missing header is returned as is, null or empty.
    return headerValue;
  }

  public String getCorrelationId() {
    return correlationId;
  }

  public void setCorrelationId(String correlationId) {
    this.correlationId = correlationId;
  }

  public Boolean getPropagateCustomErrorsFromSubflow() {
    return propagateCustomErrorsFromSubflow;
  }

  public void setPropagateCustomErrorsFromSubflow(Boolean propagateCustomErrorsFromSubflow) {
    this.propagateCustomErrorsFromSubflow = propagateCustomErrorsFromSubflow;
  }
}
