package org.mule.runtime.http.api.domain.entity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** Stand-in for the host's empty HTTP body. */
public class EmptyHttpEntity implements HttpEntity {

  public InputStream getContent() {
    return new ByteArrayInputStream(new byte[0]);
  }

  public byte[] getBytes() {
    return new byte[0];
  }
}
