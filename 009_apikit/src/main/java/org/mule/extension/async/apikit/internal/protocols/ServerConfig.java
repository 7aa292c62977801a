package org.mule.extension.async.apikit.internal.protocols;

/**
 * Represents a Server configuration from a specific protocol extension.
 */
public interface ServerConfig {

  /**
   * Compared with equals() against the requested server, so it must not be null.
   */
  String getServerKey();

}
