package org.mule.runtime.api.tls;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/** Stand-in: builds TLS context factories; the default one uses the JVM's default SSL context. */
public class TlsContextFactoryBuilder {

  public TlsContextFactory buildDefault() {
    return () -> {
      try {
        return SSLContext.getDefault();
      } catch (NoSuchAlgorithmException e) {
        throw new IllegalStateException(e);
      }
    };
  }
}
