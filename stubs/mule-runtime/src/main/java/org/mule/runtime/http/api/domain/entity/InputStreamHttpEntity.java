package org.mule.runtime.http.api.domain.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/** Stand-in for the host's streamed HTTP body. */
public class InputStreamHttpEntity implements HttpEntity {

  private final InputStream content;

  public InputStreamHttpEntity(InputStream content) {
    this.content = content;
  }

  public InputStream getContent() {
    return content;
  }

  /**
   * Read failures surface unchecked; the host's getBytes declares IOException.
   */
  public byte[] getBytes() {
    try {
      return content.readAllBytes();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
