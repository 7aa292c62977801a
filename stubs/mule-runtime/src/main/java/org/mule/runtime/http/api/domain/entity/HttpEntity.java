package org.mule.runtime.http.api.domain.entity;

import java.io.InputStream;

/** Stand-in: the body of an HTTP message. */
public interface HttpEntity {

  InputStream getContent();

  byte[] getBytes();
}
