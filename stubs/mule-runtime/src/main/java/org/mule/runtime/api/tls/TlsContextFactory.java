package org.mule.runtime.api.tls;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/** Stand-in for the host's TLS context factory: hands out the SSL context a connector uses. */
public interface TlsContextFactory {

  SSLContext createSslContext() throws KeyManagementException, NoSuchAlgorithmException;

  /** Whether a key store (the client's own certificate) is configured. */
  default boolean isKeyStoreConfigured() {
    return false;
  }

  default javax.net.ssl.SSLSocketFactory createSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
    return createSslContext().getSocketFactory();
  }

  static TlsContextFactoryBuilder builder() {
    return new TlsContextFactoryBuilder();
  }
}
